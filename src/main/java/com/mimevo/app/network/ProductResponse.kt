/*
 * Pairs a required success flag with an optional message and an optional ProductData payload.
 */
package com.mimevo.app.network

data class ProductResponse(
    val success: Boolean,
    val message: String? = null,
    val data: ProductData? = null
)
