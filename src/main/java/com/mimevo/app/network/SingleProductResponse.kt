package com.mimevo.app.network

/**
 * Response envelope for product detail requests.
 *
 * @property success Whether the request succeeded.
 * @property message Human-readable result message.
 * @property data Nested product data.
 */
data class SingleProductResponse(
    val success: Boolean,
    val message: String? = null,
    val data: SingleProductData? = null
)
