/*
 * Holds sign-up form fields, defaulting role to "buyer" and terms to true.
 */
package com.mimevo.app.model

data class RegisterRequest(
    val name: String,
    val email: String,
    val phone: String,
    val password: String,
    val confirm_password: String,
    val role: String = "buyer",
    val terms: Boolean = true
)
