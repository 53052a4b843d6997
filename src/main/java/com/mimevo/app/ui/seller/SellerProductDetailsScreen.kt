/*
 * Shows one SellerProduct in full: its image, name and price, a card of labelled fields, its
 * description, and Back and Edit Product buttons at the ends. It fetches nothing itself, and all
 * data comes from the product argument. Each nullable text field is turned into a string with a
 * default, so no text slot gets null. SellerDetailRow lays out each label and value pair inside
 * the card, and Edit hands the product back through onEdit.
 */
package com.mimevo.app.ui.seller

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mimevo.app.network.SellerProduct
import com.mimevo.app.ui.product.formatPrice

/**
 * Private to this file, so these names do not clash with the same color names in the other seller
 * screens.
 */
private val SellerBackground = Color(0xFF07110B)
private val SellerSurface = Color(0xFF0D1B13)
private val SellerGreen = Color(0xFF16A34A)
private val SellerWhite = Color.White
private val SellerGray = Color(0xFF9CA3AF)

@Composable
fun SellerProductDetailsScreen(
    product: SellerProduct,
    onBack: () -> Unit,
    onEdit: (SellerProduct) -> Unit
) {
    // verticalScroll comes before padding, so the padding belongs to the scrolled content and
    // moves with it instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SellerBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 20.dp)
    ) {
        TextButton(onClick = onBack) {
            Text("Back")
        }

        Spacer(Modifier.height(8.dp))

        // Uses public_image_url when it is non-blank, otherwise image. Fit keeps the whole picture
        // inside the 230dp box, with the SellerWhite background showing around it.
        AsyncImage(
            model = product.public_image_url?.takeIf { it.isNotBlank() } ?: product.image,
            contentDescription = product.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(230.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(SellerWhite),
            contentScale = ContentScale.Fit
        )

        Spacer(Modifier.height(16.dp))

        // A null name shows as empty text, while contentDescription above still gets the raw name,
        // which may be null.
        Text(
            text = product.name.orEmpty(),
            color = SellerWhite,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(Modifier.height(4.dp))

        // A missing price is formatted as 0.0 rather than hiding the line.
        Text(
            text = "₦${formatPrice(product.price ?: 0.0)}",
            color = SellerGreen,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )

        Spacer(Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = SellerSurface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                SellerDetailRow("Currency", product.currency.orEmpty())
                // trim drops the trailing space when unit is null or empty. For example, quantity
                // 5 with no unit gives "5", and a null quantity with unit "kg" gives "0 kg".
                SellerDetailRow("Quantity", "${product.quantity ?: 0} ${product.unit.orEmpty()}".trim())
                // A null minimum order quantity is shown as 1.
                SellerDetailRow("Minimum Order", (product.minimum_order_quantity ?: 1).toString())
                SellerDetailRow("Status", product.status.orEmpty())
                SellerDetailRow("Category", product.category_name.orEmpty())
            }
        }

        Spacer(Modifier.height(16.dp))

        Text(
            text = "Description",
            color = SellerWhite,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.height(4.dp))

        Text(
            text = product.description.orEmpty(),
            color = SellerGray,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(24.dp))

        // Passes back the same product object this screen received.
        Button(
            onClick = { onEdit(product) },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SellerGreen)
        ) {
            Text("Edit Product", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows one label and value pair in the details card. The fixed 130dp label width lines all the
 * values up in one column.
 */
@Composable
private fun SellerDetailRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
    ) {
        Text(
            text = label,
            modifier = Modifier.width(130.dp),
            color = SellerGray,
            style = MaterialTheme.typography.bodyMedium
        )

        Text(
            text = value,
            color = SellerWhite,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
