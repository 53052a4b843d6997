/*
 * Holds the outcome counts and error messages of a cart finalization, with each field bound by
 * Gson to its snake_case JSON key.
 */
package com.mimevo.app.network

import com.google.gson.annotations.SerializedName

/**
 * Every count defaults to null when it is not supplied, while errors defaults to an empty list.
 */
data class CartFinalization(
    @SerializedName("attempted") val attempted: Boolean? = null,
    @SerializedName("linked_items") val linked_items: Int? = null,
    @SerializedName("finalized") val finalized: Int? = null,
    @SerializedName("pending") val pending: Int? = null,
    @SerializedName("missing_cart_items") val missing_cart_items: Int? = null,
    @SerializedName("partial_quantity") val partial_quantity: Int? = null,
    @SerializedName("errors") val errors: List<String> = emptyList(),
)
