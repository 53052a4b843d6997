package com.mimevo.app.network

/**
 * Top-level response for a seller product update.
 */
data class UpdateProductResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: UpdateProductData? = null
)
