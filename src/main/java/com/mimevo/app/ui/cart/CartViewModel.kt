/*
 * Holds the cart screen's observable state and runs every cart network call through the injected
 * API service in coroutines tied to the view model's lifetime. Each action clears the message and
 * login flag, calls the server, then stores either the result or an error text in cartMessage.
 * Successful add, update and remove calls finish by calling loadCart with their own message, so
 * the reload shows that message while it runs. Update and remove share the updating flag, which
 * keeps a second update or remove from starting while one is in flight.
 */
package com.mimevo.app.ui.cart

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mimevo.app.model.Product
import com.mimevo.app.network.AddToCartRequest
import com.mimevo.app.network.CartApiService
import com.mimevo.app.network.CartContents
import com.mimevo.app.network.RemoveCartRequest
import com.mimevo.app.network.UpdateCartRequest
import kotlinx.coroutines.launch
import retrofit2.HttpException

class CartViewModel(
    private val cartApi: CartApiService
) : ViewModel() {

    /**
     * Stays null until the first successful load; failed loads keep the last cart, but a
     * successful response with no data sets it back to null.
     */
    var cart by mutableStateOf<CartContents?>(null)
        private set

    var loading by mutableStateOf(false)
        private set

    /**
     * Only addProduct sets this, and addProduct never checks it, so it drives the UI and does not
     * block repeat adds.
     */
    var addingToCart by mutableStateOf(false)
        private set

    /**
     * Shared by updateQuantity and removeProduct as a busy guard. It clears in their finally
     * blocks even while the reload they started is still running under loading.
     */
    var updating by mutableStateOf(false)
        private set

    var cartMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Set only when a failure looks like an authentication error. Every action resets it to false
     * when it starts, and clearMessage resets it too.
     */
    var loginRequired by mutableStateOf(false)
        private set

    /**
     * The message argument becomes cartMessage at the start of the reload. Mutating actions pass
     * their success text so it is not wiped. An unsuccessful response leaves cart as it was.
     */
    fun loadCart(message: String? = null) {
        viewModelScope.launch {
            loading = true
            cartMessage = message
            loginRequired = false

            try {
                val response = cartApi.getCart()

                if (response.success) {
                    cart = response.data?.cart
                } else {
                    cartMessage = response.message ?: "Unable to load cart."
                }
            } catch (e: HttpException) {
                // The HttpException branch must come before the general Exception branch, because
                // HttpException is also an Exception. A non-blank server error body is shown under
                // the status code; otherwise the code and the status message are shown.
                val serverBody = e.response()?.errorBody()?.string()

                cartMessage = if (!serverBody.isNullOrBlank()) {
                    "HTTP ${e.code()}\n\n$serverBody"
                } else {
                    "HTTP ${e.code()}: ${e.message()}"
                }

                if (e.code() == 401) {
                    loginRequired = true
                }
            } catch (e: Exception) {
                cartMessage = "Cart error: ${e.message ?: "Unable to connect to Mimevo."}"

                // Other exceptions carry no status code, so the login flag is inferred from the
                // text. The check reads cartMessage, which includes the exception message, and
                // matches "401" or, ignoring case, "authentication" or "unauthorized".
                if (
                    cartMessage?.contains("401") == true ||
                    cartMessage?.contains("authentication", ignoreCase = true) == true ||
                    cartMessage?.contains("unauthorized", ignoreCase = true) == true
                ) {
                    loginRequired = true
                }
            } finally {
                loading = false
            }
        }
    }

    fun addProduct(product: Product, quantity: Int = 1) {
        // These checks run on the caller before any coroutine starts, so a rejected call only sets
        // a message and leaves every flag unchanged.
        if (!product.inStock || !product.available) {
            cartMessage = "This product is unavailable."
            return
        }

        if (quantity < 1) {
            cartMessage = "Quantity must be at least 1."
            return
        }

        viewModelScope.launch {
            addingToCart = true
            cartMessage = null
            loginRequired = false

            try {
                val response = cartApi.addToCart(
                    AddToCartRequest(
                        product_id = product.id,
                        quantity = quantity
                    )
                )

                if (response.success) {
                    cartMessage = response.message ?: "Product added to cart."
                    // Starts a separate reload coroutine, so addingToCart goes false before the
                    // refreshed cart arrives.
                    loadCart(cartMessage)
                } else {
                    cartMessage = response.message ?: "Unable to add product."
                }
            } catch (e: HttpException) {
                val serverBody = e.response()?.errorBody()?.string()

                cartMessage = if (!serverBody.isNullOrBlank()) {
                    "HTTP ${e.code()}\n\n$serverBody"
                } else {
                    "HTTP ${e.code()}: ${e.message()}"
                }

                if (e.code() == 401) {
                    loginRequired = true
                }
            } catch (e: Exception) {
                cartMessage = "Cart error: ${e.message ?: "Unable to connect to Mimevo."}"
            } finally {
                addingToCart = false
            }
        }
    }

    fun updateQuantity(productId: Int, quantity: Int) {
        if (productId <= 0) {
            cartMessage = "Invalid product."
            return
        }

        // A quantity below 1 returns with no message and no request, so the cart stays unchanged.
        if (quantity < 1) {
            return
        }

        // viewModelScope dispatches on the main thread immediately, so updating is already true
        // when launch returns, and a second call on the main thread is turned away.
        if (updating) {
            return
        }

        viewModelScope.launch {
            updating = true
            cartMessage = null
            loginRequired = false

            try {
                val response = cartApi.updateCart(
                    UpdateCartRequest(
                        product_id = productId,
                        quantity = quantity
                    )
                )

                if (response.success) {
                    // Apply the change locally before reloading from the server
                    cart?.let { currentCart ->
                        val updatedItems = currentCart.items.map { item ->
                            if (item.product_id == productId) {
                                // For example, unit_price 2.5 and quantity 3 give line_total 7.5.
                                // A missing unit_price gives 0.0.
                                item.copy(
                                    quantity = quantity,
                                    line_total = quantity * (item.unit_price ?: 0.0)
                                )
                            } else {
                                item
                            }
                        }

                        // Prefers each item's line_total and falls back to unit_price times
                        // quantity. Nulls count as 0.
                        val newSubtotal = updatedItems.sumOf { item ->
                            item.line_total ?: ((item.unit_price ?: 0.0) * (item.quantity ?: 0))
                        }

                        val newItemCount = updatedItems.sumOf { item ->
                            item.quantity ?: 0
                        }

                        // unique_item_count becomes the number of lines, while item_count sums
                        // their quantities.
                        cart = currentCart.copy(
                            items = updatedItems,
                            subtotal = newSubtotal,
                            item_count = newItemCount,
                            unique_item_count = updatedItems.size
                        )
                    }

                    cartMessage = response.message ?: "Cart updated."

                    // The server reload replaces these locally computed totals once it succeeds.
                    loadCart(cartMessage)
                } else {
                    cartMessage = response.message ?: "Unable to update cart."
                }
            } catch (e: HttpException) {
                val serverBody = e.response()?.errorBody()?.string()

                cartMessage = if (!serverBody.isNullOrBlank()) {
                    "HTTP ${e.code()}\n\n$serverBody"
                } else {
                    "HTTP ${e.code()}: ${e.message()}"
                }

                if (e.code() == 401) {
                    loginRequired = true
                }
            } catch (e: Exception) {
                cartMessage = "Cart error: ${e.message ?: "Unable to connect to Mimevo."}"
            } finally {
                updating = false
            }
        }
    }

    fun removeProduct(productId: Int) {
        if (productId <= 0) {
            cartMessage = "Invalid product."
            return
        }

        if (updating) {
            return
        }

        viewModelScope.launch {
            updating = true
            cartMessage = null
            loginRequired = false

            try {
                val response = cartApi.removeFromCart(
                    RemoveCartRequest(
                        product_id = productId
                    )
                )

                if (response.success) {
                    // Apply the change locally before reloading from the server
                    cart?.let { currentCart ->
                        val updatedItems = currentCart.items.filter { item ->
                            item.product_id != productId
                        }

                        val newSubtotal = updatedItems.sumOf { item ->
                            item.line_total ?: ((item.unit_price ?: 0.0) * (item.quantity ?: 0))
                        }

                        val newItemCount = updatedItems.sumOf { item ->
                            item.quantity ?: 0
                        }

                        cart = currentCart.copy(
                            items = updatedItems,
                            subtotal = newSubtotal,
                            item_count = newItemCount,
                            unique_item_count = updatedItems.size
                        )
                    }

                    cartMessage = response.message ?: "Product removed from cart."

                    loadCart(cartMessage)
                } else {
                    cartMessage = response.message ?: "Unable to remove product."
                }
            } catch (e: HttpException) {
                val serverBody = e.response()?.errorBody()?.string()

                cartMessage = if (!serverBody.isNullOrBlank()) {
                    "HTTP ${e.code()}\n\n$serverBody"
                } else {
                    "HTTP ${e.code()}: ${e.message()}"
                }

                if (e.code() == 401) {
                    loginRequired = true
                }
            } catch (e: Exception) {
                cartMessage = "Cart error: ${e.message ?: "Unable to connect to Mimevo."}"
            } finally {
                updating = false
            }
        }
    }

    /**
     * Resets both the message and the login prompt together, so the UI can dismiss the message
     * without making another request.
     */
    fun clearMessage() {
        cartMessage = null
        loginRequired = false
    }
}
