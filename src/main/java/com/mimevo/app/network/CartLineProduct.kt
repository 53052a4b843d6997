/*
 * Product summary nested in a cart line, including stock and minimum order quantity, with every
 * field nullable.
 */
package com.mimevo.app.network

data class CartLineProduct(
    val id: Int? = null,
    val name: String? = null,
    val sku: String? = null,
    val brand: String? = null,
    val image: String? = null,
    val status: String? = null,
    val stock_available: Int? = null,
    val minimum_order_quantity: Int? = null,
)
