/*
 * Reply envelope with a success flag, optional message and payload; absent JSON keys keep their
 * defaults.
 */
package com.mimevo.app.network

import com.google.gson.annotations.SerializedName

data class PaystackInitResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: PaystackInitData? = null
)
