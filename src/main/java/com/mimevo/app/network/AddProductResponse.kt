/*
 * Reply to an add-product call; its payload stays untyped as Any.
 */
package com.mimevo.app.network

data class AddProductResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: Any? = null
)
