package com.mimevo.app.network

import com.google.gson.annotations.SerializedName

// Nested init data
data class PaystackInitData(
    @SerializedName("order_id") val order_id: Int? = null,
    @SerializedName("order_reference") val order_reference: String? = null,
    @SerializedName("payment_reference") val payment_reference: String? = null,

    @SerializedName("authorization_url") val authorization_url: String? = null,
    @SerializedName("access_code") val access_code: String? = null,

    @SerializedName("amount") val amount: Long? = null,            // minor
    @SerializedName("amount_major") val amount_major: Double? = null,
    @SerializedName("currency") val currency: String? = null,

    @SerializedName("status") val status: String? = null
)
