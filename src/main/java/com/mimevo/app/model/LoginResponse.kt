/*
 * Top-level login reply pairing a required success flag with an optional message and LoginData.
 */
package com.mimevo.app.model

data class LoginResponse(
    val success: Boolean,
    val message: String? = null,
    val data: LoginData? = null
)
