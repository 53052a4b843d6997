/*
 * Cart reply payload; every field is nullable, so callers must check which ones arrived.
 */
package com.mimevo.app.network

data class CartData(
    val cart_id: Int? = null,
    val action: String? = null,
    val item: CartItemData? = null,
    val product: CartProductData? = null,
    val cart: CartContents? = null,
    val removed: RemovedCartItem? = null
)
