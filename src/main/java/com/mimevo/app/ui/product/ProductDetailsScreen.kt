/*
 * Shows one product's detail page inside a scrolling list. It hands the product, its resolved
 * image URL, the context and the cart view model to ProductItemContent.
 */
package com.mimevo.app.ui.product

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.mimevo.app.model.Product
import com.mimevo.app.ui.cart.CartViewModel

private val Dark = Color(0xFF07110B)
internal val Green = Color(0xFF16A34A)
internal val Gray = Color(0xFF9CA3AF)
internal val Card = Color(0xFF101C14)

/**
 * Two decimals with digit grouping, in the default locale: 8500.0 gives "8,500.00" under an
 * English locale.
 */
internal fun formatPrice(value: Double): String = String.format("%,.2f", value)

@Composable
fun ProductDetailsScreen(
    product: Product,
    cartViewModel: CartViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val imageUrl = product.publicImageUrl ?: product.image

    // A message left by another product's Add to Cart does not belong on this page.
    LaunchedEffect(product.id) { cartViewModel.clearMessage() }

    // A LazyColumn with a single item, so the whole page scrolls as one block.
    LazyColumn(modifier = Modifier.fillMaxSize().background(Dark)) {
        item {
            ProductItemContent(onBack, imageUrl, context, product, cartViewModel)
        }
    }
}
