/*
 * Same envelope shape as the init reply, but its payload is the verification data.
 */
package com.mimevo.app.network

import com.google.gson.annotations.SerializedName

data class PaystackVerifyResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: PaystackVerifyData? = null
)
