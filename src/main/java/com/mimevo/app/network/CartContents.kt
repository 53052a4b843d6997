/*
 * Holds a cart's counts, currency, subtotal and line items; property names already match
 * snake_case keys, and items defaults to an empty list.
 */
package com.mimevo.app.network

data class CartContents(
    val id: Int? = null,
    val item_count: Int? = null,
    val unique_item_count: Int? = null,
    val currency: String? = null,
    val subtotal: Double? = null,
    val items: List<CartLineItem> = emptyList(),
    val created_at: String? = null,
    val updated_at: String? = null
)
