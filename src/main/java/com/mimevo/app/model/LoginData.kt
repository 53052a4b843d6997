/*
 * Login payload holding the access token, its type and expiry, and the user.
 */
package com.mimevo.app.model

data class LoginData(
    val access_token: String? = null,
    val token_type: String? = null,
    val expires_at: String? = null,
    val expires_in: Long? = null,
    val user: AuthUser? = null
)
