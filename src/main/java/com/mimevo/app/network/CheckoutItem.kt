/*
 * Holds one checkout line item; every field is nullable and defaults to null.
 */
package com.mimevo.app.network

data class CheckoutItem(
    val product_id: Int? = null,
    val quantity: Int? = null,
    val price: Double? = null,
    val total: Double? = null
)
