/*
 * Carries a JSON status, processed flag and message, with every field nullable and defaulting to
 * null.
 */
package com.mimevo.app.network

import com.google.gson.annotations.SerializedName

data class FinancialProcessing(
    @SerializedName("status") val status: String? = null,
    @SerializedName("processed") val processed: Boolean? = null,
    @SerializedName("message") val message: String? = null
)
