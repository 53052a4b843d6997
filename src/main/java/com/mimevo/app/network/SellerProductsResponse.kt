package com.mimevo.app.network

/**
 * Top-level response envelope for the seller products list.
 *
 * @property success Whether the request succeeded.
 * @property message Human-readable result message.
 * @property data Nested object containing products, pagination, and optional owner profile.
 */
data class SellerProductsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: SellerProductsData? = null
)
