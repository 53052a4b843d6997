package com.mimevo.app.network

/**
 * Request body for updating a seller's product.
 */
data class UpdateSellerProductRequest(
    val product_id: Int,
    val category_id: Int?,
    val name: String,
    val description: String?,
    val price: Double,
    val currency: String,
    val quantity: Int,
    val unit: String?,
    val minimum_order_quantity: Int
)
