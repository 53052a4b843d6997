package com.mimevo.app.network

/**
 * Request body for updating a cart item.
 *
 * @property product_id Product identifier associated with the cart item.
 * @property quantity Updated quantity.
 */
data class UpdateCartRequest(
    val product_id: Int,
    val quantity: Int
)
