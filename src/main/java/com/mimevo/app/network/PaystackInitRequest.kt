/*
 * Gson request body carrying only the order id, serialized as order_id.
 */
package com.mimevo.app.network

import com.google.gson.annotations.SerializedName

data class PaystackInitRequest(
    @SerializedName("order_id") val order_id: Int
)
