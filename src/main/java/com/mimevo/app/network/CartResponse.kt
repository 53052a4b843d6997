/*
 * Wraps a cart reply: success must always be given, while message and data default to null.
 */
package com.mimevo.app.network

data class CartResponse(
    val success: Boolean,
    val message: String? = null,
    val data: CartData? = null
)
