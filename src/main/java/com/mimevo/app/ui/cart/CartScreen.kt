/*
 * Shows the shopping cart held by a CartViewModel. It asks the view model to load the cart when
 * the screen first appears, then reads the view model's loading, cart and cartMessage values to
 * pick one of four states: a spinner, a load failure with a retry button, an empty cart, or an
 * item list with a subtotal footer. Each item row is drawn by CartItemCard, which gets plain
 * display values and three callbacks. Those callbacks send quantity changes and removals back to
 * the view model, keyed by product id.
 */
package com.mimevo.app.ui.cart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Colour palette shared by both composables; each value is ARGB with full alpha.
 */
private val Dark = Color(0xFF07110B)
private val Card = Color(0xFF101C14)
private val Green = Color(0xFF16A34A)
private val White = Color.White
private val Gray = Color(0xFF9CA3AF)
private val Red = Color(0xFFEF4444)

private fun resolveImageUrl(image: String?): String? {
    if (image.isNullOrBlank()) return null
    val clean = image.trim()
    return if (
        clean.startsWith("http://", ignoreCase = true) ||
        clean.startsWith("https://", ignoreCase = true)
    ) clean else "https://www.storefront.example/${clean.trimStart('/')}"
}

@Composable
fun CartScreen(
    cartViewModel: CartViewModel,
    onCheckout: () -> Unit,
    onContinueShopping: () -> Unit
) {
    // The Unit key runs this once when CartScreen enters composition, not on each recomposition;
    // leaving the screen and coming back triggers a fresh load.
    LaunchedEffect(Unit) { cartViewModel.loadCart() }

    Box(modifier = Modifier.fillMaxSize().background(Dark)) {
        when {
            // The spinner shows only while no cart exists yet, so a reload after a cart has
            // arrived keeps the old cart on screen instead of blanking it.
            cartViewModel.loading && cartViewModel.cart == null -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Green
            )

            // Reached when no cart exists and nothing is loading, for example after a failed load.
            // Retry calls the same loadCart used at start.
            cartViewModel.cart == null -> Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(cartViewModel.cartMessage ?: "Unable to load cart.", color = White, fontSize = 16.sp)
                Spacer(modifier = Modifier.height(20.dp))
                Button(
                    onClick = { cartViewModel.loadCart() },
                    colors = ButtonDefaults.buttonColors(containerColor = Green)
                ) { Text("Retry") }
            }

            // The cart is non-null here, and a null item list counts as empty just like an empty
            // one.
            cartViewModel.cart?.items.isNullOrEmpty() -> Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Your cart is empty", color = White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(10.dp))
                Text("Add products from Storefront to get started.", color = Gray)
                Spacer(modifier = Modifier.height(22.dp))
                Button(
                    onClick = onContinueShopping,
                    colors = ButtonDefaults.buttonColors(containerColor = Green)
                ) { Text("Continue Shopping") }
            }

            else -> {
                // The branches above already handle a null cart, so the assertion holds for this
                // composition.
                val loadedCart = cartViewModel.cart!!
                Column(modifier = Modifier.fillMaxSize()) {
                    Text(
                        text = "My Cart",
                        color = White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp)
                    )
                    // This is the same cartMessage that shows as error text when there is no cart;
                    // here it appears as a green notice above the list.
                    cartViewModel.cartMessage?.let {
                        Text(it, color = Green, modifier = Modifier.padding(20.dp))
                    }
                    // weight(1f) lets the list take only the height left over, which keeps the
                    // subtotal footer pinned at the bottom.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Row keys fall back from product_id to cart_item_id to 0. A missing
                        // quantity counts as 1, so plus sends 2 and minus sends 0. The callbacks
                        // send the new absolute quantity, not a delta. Rows without a product_id
                        // draw normally, but their buttons do nothing.
                        items(loadedCart.items, key = { it.product_id ?: it.cart_item_id ?: 0 }) { item ->
                            CartItemCard(
                                name = item.product?.name ?: "Product",
                                image = item.product?.image
                                    ?: "",
                                price = item.unit_price ?: 0.0,
                                currency = loadedCart.currency ?: "NGN",
                                quantity = item.quantity ?: 1,
                                available = item.availability?.available ?: true,
                                onIncrease = {
                                    val id = item.product_id
                                    if (id != null) cartViewModel.updateQuantity(id, (item.quantity ?: 1) + 1)
                                },
                                onDecrease = {
                                    val id = item.product_id
                                    if (id != null) cartViewModel.updateQuantity(id, (item.quantity ?: 1) - 1)
                                },
                                onRemove = {
                                    val id = item.product_id
                                    if (id != null) cartViewModel.removeProduct(id)
                                }
                            )
                        }
                    }
                    // The footer shows the subtotal reported by the cart rather than summing the
                    // item prices on the client.
                    Column(modifier = Modifier.fillMaxWidth().background(Card).padding(18.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Subtotal", color = White, fontSize = 18.sp)
                            // "%,.2f" adds digit grouping and two decimals in the default locale,
                            // so 12500.5 shows as "NGN 12,500.50" when the currency is missing.
                            Text(
                                "${loadedCart.currency ?: "NGN"} ${"%,.2f".format(loadedCart.subtotal ?: 0.0)}",
                                color = Green,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(modifier = Modifier.height(14.dp))
                        Button(
                            onClick = onCheckout,
                            modifier = Modifier.fillMaxWidth().height(54.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Green)
                        ) { Text("Proceed to Checkout") }
                    }
                }
            }
        }
    }
}

/**
 * A stateless card: it shows what it is given and forwards taps, leaving every cart change to the
 * callbacks.
 */
@Composable
private fun CartItemCard(
    name: String,
    image: String,
    price: Double,
    currency: String,
    quantity: Int,
    available: Boolean,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    onRemove: () -> Unit
) {
    // The caller passes "" for a missing image, and that resolves to null and the placeholder box.
    val resolvedImage = resolveImageUrl(image)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Card, RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // The image and the placeholder are both 95dp square, so the text column lines up
            // either way.
            if (resolvedImage != null) AsyncImage(
                model = resolvedImage,
                contentDescription = name,
                modifier = Modifier.size(95.dp),
                contentScale = ContentScale.Crop
            ) else Box(
                modifier = Modifier
                    .size(95.dp)
                    .background(Color(0xFF17231B), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) { Text("No image", color = Gray, fontSize = 11.sp) }

            Spacer(modifier = Modifier.size(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(name, color = White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(7.dp))
                // This is the unit price, not the price multiplied by the quantity.
                Text(
                    "$currency ${"%,.2f".format(price)}",
                    color = Green,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                // The caller treats missing availability data as available, so this label appears
                // only when the data explicitly says false.
                if (!available) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("Currently unavailable", color = Red, fontSize = 12.sp)
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // The weighted spacer pushes Remove to the right edge, with the minus button, count and
        // plus button grouped on the left.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The card does no bounds check on the quantity; the new value is computed entirely in
            // the caller's callbacks.
            IconButton(onClick = onDecrease) { Text("-", color = White, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
            Text(quantity.toString(), color = White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = onIncrease) { Text("+", color = White, fontSize = 24.sp, fontWeight = FontWeight.Bold) }
            Spacer(modifier = Modifier.weight(1f))
            Button(onClick = onRemove, colors = ButtonDefaults.buttonColors(containerColor = Red)) {
                Text("Remove")
            }
        }
    }
}
