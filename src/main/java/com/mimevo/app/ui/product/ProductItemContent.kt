/*
 * Renders the product details body as three sibling blocks: a header row, a fixed-height image
 * area, and a details column. They are emitted one after another, so the caller's scope decides
 * how they stack. Product fields are only read, and most of them fall back to fixed text when null
 * or blank. The CartViewModel is read for addingToCart, cartMessage and loginRequired, which drive
 * the button and the status line. Its only write is addProduct, called when the button is tapped.
 */
package com.mimevo.app.ui.product

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mimevo.app.model.Product
import com.mimevo.app.ui.cart.CartViewModel

/**
 * Body of the single lazy item on the product details screen: header row, product image,
 * product and seller details, and the add-to-cart button with its status message.
 */
@Composable
internal fun ProductItemContent(
    onBack: () -> Unit,
    imageUrl: String?,
    context: Context,
    product: Product,
    cartViewModel: CartViewModel
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onBack) {
            Text(
                text = "← Back",
                color = Green,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The weighted spacer takes all leftover width in the row, pushing the "Product" title to
        // the right edge opposite the back button.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "Product",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // The fixed 340dp height keeps the layout below the same whether an image, its loading state
    // or the placeholder text is shown.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(340.dp)
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // A null, empty or whitespace-only URL skips the request entirely and shows the
        // placeholder text instead.
        if (!imageUrl.isNullOrBlank()) {
            val imageRequest = ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(true)
                .build()

            // ContentScale.Fit scales the whole image inside the padded box without cropping, and
            // the product name serves as its accessibility description.
            AsyncImage(
                model = imageRequest,
                contentDescription = product.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(12.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Text(
                text = "No product image",
                color = Gray
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = product.name.ifBlank { "Mimevo Product" },
            color = Color.White,
            fontSize = 25.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(10.dp))

        // effectivePrice is shown when present; when it is null the plain price is formatted
        // instead, so a product without an effective price still shows a figure.
        Text(
            text = "₦${formatPrice(product.effectivePrice ?: product.price)}",
            color = Green,
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(10.dp))

        // inStock with stockQuantity 5 gives "5 available", inStock with quantity 0 gives
        // "Available", and anything not inStock gives "Out of stock" whatever the quantity.
        val stockText = when {
            product.inStock && product.stockQuantity > 0 -> "${product.stockQuantity} available"
            product.inStock -> "Available"
            else -> "Out of stock"
        }

        // The colour follows inStock alone, so a zero quantity that is still inStock stays light
        // gray.
        Text(
            text = stockText,
            color = if (product.inStock) Color.LightGray else Color.Red
        )

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "About this product",
            color = Color.White,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = product.description?.takeIf { it.isNotBlank() } ?: "No description available.",
            color = Color.LightGray,
            lineHeight = 22.sp
        )

        // The leading spacer sits inside the let, so no gap is left when the product has no
        // seller.
        product.seller?.let { seller ->
            Spacer(modifier = Modifier.height(24.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Card)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Seller",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(8.dp))

                // businessName wins when non-blank; otherwise a non-blank name is used; otherwise
                // the fixed label appears.
                Text(
                    text = seller.businessName
                        ?.takeIf { it.isNotBlank() }
                        ?: seller.name?.takeIf { it.isNotBlank() }
                        ?: "Mimevo Seller",
                    color = Color.White
                )

                if (seller.verified) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "✓ Verified Seller",
                        color = Green,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Blank or null parts are dropped before joining, so city "Ikeja" and state
                // "Lagos" give "Ikeja, Lagos", a blank state gives just "Ikeja", and neither gives
                // an empty string that the check below hides.
                val sellerLocation = listOfNotNull(
                    seller.city?.takeIf { it.isNotBlank() },
                    seller.state?.takeIf { it.isNotBlank() }
                ).joinToString(", ")

                if (sellerLocation.isNotBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = sellerLocation,
                        color = Gray
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(28.dp))

        // The button is enabled only when the product is in stock, available, and no add is in
        // progress. While addingToCart is true, further taps cannot start another addProduct call.
        Button(
            onClick = {
                cartViewModel.addProduct(product)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = product.inStock && product.available && !cartViewModel.addingToCart,
            colors = ButtonDefaults.buttonColors(
                containerColor = Green
            )
        ) {
            Text(
                text = if (cartViewModel.addingToCart) "Adding..." else "Add to Cart",
                fontWeight = FontWeight.Bold
            )
        }

        // The status line appears only while cartMessage is non-null. It is coloured yellow when
        // loginRequired is set and green otherwise.
        cartViewModel.cartMessage?.let { message ->
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = message,
                color = if (cartViewModel.loginRequired) {
                    Color.Yellow
                } else {
                    Green
                }
            )
        }
    }
}
