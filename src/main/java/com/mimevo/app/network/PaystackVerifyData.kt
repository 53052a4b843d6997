/*
 * Payment-verification payload decoded by Gson; every field is nullable with a null default, so a
 * missing key yields null instead of failing.
 */
package com.mimevo.app.network

import com.google.gson.annotations.SerializedName

/**
 * The amount comes in two forms, amount as a Long in minor units and amount_major as a Double;
 * payment_status and order_status are plain strings, with no allowed values fixed here.
 */
data class PaystackVerifyData(
    @SerializedName("order_id") val order_id: Int? = null,
    @SerializedName("order_reference") val order_reference: String? = null,
    @SerializedName("payment_reference") val payment_reference: String? = null,
    @SerializedName("paystack_transaction_id") val paystack_transaction_id: String? = null,

    @SerializedName("amount") val amount: Long? = null,            // minor
    @SerializedName("amount_major") val amount_major: Double? = null,
    @SerializedName("currency") val currency: String? = null,

    @SerializedName("payment_status") val payment_status: String? = null,
    @SerializedName("order_status") val order_status: String? = null,
    @SerializedName("already_paid") val already_paid: Boolean? = null,

    @SerializedName("financial_processing") val financial_processing: FinancialProcessing? = null,
    @SerializedName("cart_finalization") val cart_finalization: CartFinalization? = null
)
