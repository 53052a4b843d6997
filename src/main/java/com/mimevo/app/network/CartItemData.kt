/*
 * Plain holder for one cart line's ids, quantity, prices and currency, with every field optional.
 */
package com.mimevo.app.network

data class CartItemData(
    val cart_item_id: Int? = null,
    val product_id: Int? = null,
    val quantity: Int? = null,
    val unit_price: Double? = null,
    val line_total: Double? = null,
    val currency: String? = null,
)
