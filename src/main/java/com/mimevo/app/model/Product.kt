/*
 * Holds one catalog product as read from JSON by Gson; the SerializedName annotations map
 * snake_case keys onto these camelCase properties.
 */
package com.mimevo.app.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and absent JSON
 * keys keep these values, such as currency NGN.
 */
data class Product(
    val id: Int = 0,
    val name: String = "",
    val description: String? = null,
    val price: Double = 0.0,
    @SerializedName("old_price") val oldPrice: Double? = null,
    val currency: String? = "NGN",
    val image: String? = null,
    @SerializedName("public_image_url") val publicImageUrl: String? = null,
    @SerializedName("category_info") val category: CategoryInfo? = null,
    val seller: SellerInfo? = null,
    @SerializedName("stock_quantity") val stockQuantity: Int = 0,
    @SerializedName("in_stock") val inStock: Boolean = false,
    val available: Boolean = false,
    val quantity: Int = 0,
    @SerializedName("effective_price") val effectivePrice: Double? = null
)
