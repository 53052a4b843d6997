/*
 * Body sent to add a product to the cart: its id and quantity.
 */
package com.mimevo.app.network

data class AddToCartRequest(
    val product_id: Int,
    val quantity: Int
)
