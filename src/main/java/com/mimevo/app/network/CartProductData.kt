/*
 * Holds one cart product's details; every property is nullable and defaults to null, so any subset
 * of them may be supplied.
 */
package com.mimevo.app.network

data class CartProductData(
    val id: Int? = null,
    val name: String? = null,
    val price: Double? = null,
    val currency: String? = null,
    val stock_available: Int? = null,
    val minimum_order_quantity: Int? = null,
    val status: String? = null,
    val image: String? = null
)
