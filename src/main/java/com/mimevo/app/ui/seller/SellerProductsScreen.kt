/*
 * Fetches the seller's products from sellerProductApi.getMyProducts and shows a spinner, an error
 * message, an empty state or a list of rows under a fixed header. A LaunchedEffect keyed on
 * refreshKey does the fetch and writes three remembered values, products, loading and error. The
 * when block reads these to pick one body. When the caller changes refreshKey, the fetch runs
 * again. Tapping a row passes its SellerProduct to onProductClick, and both Add Product buttons
 * call onAddProduct.
 */
package com.mimevo.app.ui.seller

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mimevo.app.network.RetrofitClient
import com.mimevo.app.network.SellerProduct
import com.mimevo.app.ui.product.formatPrice
import java.util.concurrent.CancellationException
import org.json.JSONObject
import retrofit2.HttpException

/**
 * These colors are file-private, so they do not clash with the same names in the other seller
 * screens.
 */
private val SellerBackground = Color(0xFF07110B)
private val SellerSurface = Color(0xFF0D1B13)
private val SellerGreen = Color(0xFF16A34A)
private val SellerWhite = Color.White
private val SellerGray = Color(0xFF9CA3AF)
private val SellerError = Color(0xFFF87171)

@Composable
fun SellerProductsScreen(
    onBack: () -> Unit,
    onAddProduct: () -> Unit,
    onProductClick: (SellerProduct) -> Unit,
    refreshKey: Int
) {
    // products is not cleared when a later load fails; the error branch of the when block takes
    // priority over it instead.
    var products by remember { mutableStateOf<List<SellerProduct>>(emptyList()) }
    // Starts as true so the first frame shows the spinner rather than the empty state before the
    // first fetch finishes.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again each time refreshKey changes. A new run cancels one
    // still in flight, which is why cancellation is rethrown below instead of being shown as an
    // error.
    LaunchedEffect(refreshKey) {
        // Reset at the start of each run, so a refresh shows the spinner and drops the previous
        // error instead of keeping it until the new result arrives.
        loading = true
        error = null

        // The catch clauses go from most to least specific. CancellationException must come before
        // the general Exception clause, or it would be caught there and turned into an error
        // message.
        try {
            val response = RetrofitClient.sellerProductApi.getMyProducts()

            // A response with success false keeps the old products and shows the server's message,
            // or a generic text when message is null.
            if (response.success) {
                // A null data or null products gives an empty list, which the when block shows as
                // the empty state.
                products = response.data?.products.orEmpty()
            } else {
                error = response.message ?: "Unable to load your products."
            }
        } catch (exception: CancellationException) {
            // Let coroutine cancellation propagate.
            throw exception
        } catch (exception: HttpException) {
            // Reading the error body can itself throw, so any failure here just leaves errorBody
            // null.
            val errorBody =
                try {
                    exception.response()
                        ?.errorBody()
                        ?.string()
                } catch (_: Exception) {
                    null
                }

            // Uses the server's JSON message when there is one, otherwise the status line.
            // Example: a body of {"message":"Out of stock"} shows that text. A null body becomes
            // "", JSONObject throws, and a 500 reply shows "HTTP 500: " followed by the status
            // message.
            error = try {
                // optString returns an empty string when the key is absent, and takeIf turns that
                // into null so the fallback applies.
                JSONObject(errorBody.orEmpty()).optString("message").takeIf { it.isNotBlank() }
            } catch (_: Exception) {
                null
            } ?: "HTTP ${exception.code()}: ${exception.message()}"
        } catch (exception: Exception) {
            // Covers every other failure; when the exception carries no message, the generic
            // connection text is shown.
            error = exception.localizedMessage
                ?: "Unable to connect to Mimevo. Please try again."
        } finally {
            // Runs after success, after each handled error and on cancellation, so loading never
            // stays true once a run ends.
            loading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SellerBackground)
            .padding(horizontal = 18.dp, vertical = 20.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onBack) {
                Text("Back")
            }

            Text(
                text = "My Products",
                modifier = Modifier.weight(1f),
                color = SellerWhite,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Button(
                onClick = onAddProduct,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SellerGreen)
            ) {
                Text("Add Product")
            }
        }

        Spacer(Modifier.height(16.dp))

        // Order matters: loading wins over error, and error wins over the list. Stale products
        // therefore stay hidden while a refresh runs and after it fails.
        when {
            loading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = SellerGreen)
            }

            // error is a delegated var, so Kotlin cannot smart-cast it, and the ?: "" supplies a
            // non-null String.
            error != null -> Text(
                text = error ?: "",
                modifier = Modifier.fillMaxWidth(),
                color = SellerError,
                style = MaterialTheme.typography.bodyMedium
            )

            // Reached only after a successful load that returned no products, since a failed load
            // sets error.
            products.isEmpty() -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "You have not added any products yet.",
                    color = SellerGray,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(16.dp))

                Button(
                    onClick = onAddProduct,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SellerGreen)
                ) {
                    Text("Add Product")
                }
            }

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // items gets no key, so rows are tracked by their position in the list.
                items(products) { product ->
                    SellerProductRow(
                        product = product,
                        onClick = { onProductClick(product) }
                    )
                }
            }
        }
    }
}

@Composable
private fun SellerProductRow(
    product: SellerProduct,
    onClick: () -> Unit
) {
    // The whole card is the tap target. Its onClick is bound by the list to this row's product.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SellerSurface)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Prefers a non-blank public_image_url, otherwise image. Crop fills the 72dp square
            // and trims any overflow, unlike the Fit used on the details screen.
            AsyncImage(
                model = product.public_image_url?.takeIf { it.isNotBlank() } ?: product.image,
                contentDescription = product.name,
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(SellerWhite),
                contentScale = ContentScale.Crop
            )

            Spacer(Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = product.name.orEmpty(),
                    color = SellerWhite,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )

                Text(
                    text = "₦${formatPrice(product.price ?: 0.0)}",
                    color = SellerGreen,
                    fontWeight = FontWeight.SemiBold
                )

                Text(
                    text = "Quantity: ${product.quantity ?: 0} ${product.unit.orEmpty()}".trim(),
                    color = SellerGray,
                    style = MaterialTheme.typography.bodySmall
                )

                Text(
                    text = "Status: ${product.status.orEmpty()}",
                    color = SellerGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
