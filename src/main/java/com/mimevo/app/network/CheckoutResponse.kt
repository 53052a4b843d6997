/*
 * Checkout result where success is false unless set and every other field defaults to null.
 */
package com.mimevo.app.network

data class CheckoutResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: CheckoutError? = null,
    val data: CheckoutData? = null
)
