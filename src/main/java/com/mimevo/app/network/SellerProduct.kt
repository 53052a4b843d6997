/*
 * Holds one seller product record as exchanged with the API; every field is nullable and defaults
 * to null.
 */
package com.mimevo.app.network

/**
 * Any subset of fields can be set, so readers must null-check each value before use.
 */
data class SellerProduct(
    val id: Int? = null,
    val name: String? = null,
    val description: String? = null,
    val price: Double? = null,
    val currency: String? = null,
    val quantity: Int? = null,
    val unit: String? = null,
    val minimum_order_quantity: Int? = null,
    val status: String? = null,
    val image: String? = null,
    val public_image_url: String? = null,
    val category_id: Int? = null,
    val category_name: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null
)
