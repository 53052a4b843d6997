/*
 * Carries checkout results: order references, subtotal, delivery fee and total, payment amounts, a
 * payment initialisation URL and the purchased items.
 */
package com.mimevo.app.network

/**
 * Each scalar field is nullable and defaults to null, but items defaults to an empty list, so
 * callers can iterate it without a null check.
 */
data class CheckoutData(
    val order_id: Int? = null,
    val reference: String? = null,
    val payment_reference: String? = null,

    val subtotal: Double? = null,
    val delivery_fee: Double? = null,
    val total: Double? = null,

    val currency: String? = null,
    val payment_amount: Long? = null,
    val payment_amount_naira: Double? = null,
    val status: String? = null,

    val payment_init_url: String? = null,

    val items: List<CheckoutItem> = emptyList(),

    val idempotent_replay: Boolean? = null
)
