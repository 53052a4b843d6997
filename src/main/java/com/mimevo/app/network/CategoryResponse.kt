/*
 * Wraps a category reply; unlike the cart reply, success defaults to false when it is omitted.
 */
package com.mimevo.app.network

data class CategoryResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: CategoryData? = null
)
