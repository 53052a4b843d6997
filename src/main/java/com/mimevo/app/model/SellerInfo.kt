/*
 * Holds seller details read from JSON, where SerializedName binds two snake_case keys; every
 * property has a default value, and verified defaults to false.
 */
package com.mimevo.app.model

import com.google.gson.annotations.SerializedName

data class SellerInfo(
    val id: Int? = null,
    val name: String? = null,
    @SerializedName("business_name") val businessName: String? = null,
    val city: String? = null,
    val state: String? = null,
    @SerializedName("verification_status") val verificationStatus: String? = null,
    val verified: Boolean = false
)
