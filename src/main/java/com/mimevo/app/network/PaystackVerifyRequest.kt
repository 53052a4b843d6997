/*
 * Request body pairing the order id with the payment reference to verify.
 */
package com.mimevo.app.network

import com.google.gson.annotations.SerializedName

data class PaystackVerifyRequest(
    @SerializedName("order_id") val order_id: Int,
    @SerializedName("reference") val reference: String
)
