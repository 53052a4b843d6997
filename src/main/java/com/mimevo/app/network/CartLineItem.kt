/*
 * Cart line with the same id, quantity and price fields as CartItemData, plus nested product
 * details, availability and timestamp strings.
 */
package com.mimevo.app.network

data class CartLineItem(
    val cart_item_id: Int? = null,
    val product_id: Int? = null,
    val quantity: Int? = null,
    val unit_price: Double? = null,
    val line_total: Double? = null,
    val currency: String? = null,
    val product: CartLineProduct? = null,
    val availability: CartAvailability? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
)
