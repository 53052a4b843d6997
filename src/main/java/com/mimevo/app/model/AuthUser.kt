/*
 * User profile carried inside LoginData; every field is nullable and defaults to null.
 */
package com.mimevo.app.model

import com.google.gson.annotations.SerializedName

data class AuthUser(
    val id: Int? = null,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @SerializedName("business_name") val businessName: String? = null,
    val role: String? = null,
    val logistics_approved: Int? = null,
    val verification_status: String? = null
)
