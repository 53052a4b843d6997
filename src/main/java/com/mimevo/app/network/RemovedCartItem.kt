/*
 * Holds a product_id and quantity, both nullable and defaulting to null, so either may be missing.
 */
package com.mimevo.app.network

data class RemovedCartItem(
    val product_id: Int? = null,
    val quantity: Int? = null
)
