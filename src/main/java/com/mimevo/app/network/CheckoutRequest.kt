/*
 * Delivery details and an idempotency key for checkout; only the note and currency have defaults.
 */
package com.mimevo.app.network

data class CheckoutRequest(
    val delivery_name: String,
    val delivery_phone: String,
    val delivery_address: String,
    val delivery_city: String,
    val delivery_state: String,
    val delivery_note: String = "",
    val currency: String = "NGN",
    val idempotency_key: String
)
