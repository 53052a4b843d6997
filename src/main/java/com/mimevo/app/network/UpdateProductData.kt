package com.mimevo.app.network

/**
 * Nested `data` object of the product update response.
 */
data class UpdateProductData(
    val product: UpdatedSellerProduct? = null
)
