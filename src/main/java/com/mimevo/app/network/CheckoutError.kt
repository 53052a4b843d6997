/*
 * Holds an optional checkout error message, which is null when none is supplied.
 */
package com.mimevo.app.network

data class CheckoutError(
    val message: String? = null
)
