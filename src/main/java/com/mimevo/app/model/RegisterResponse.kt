/*
 * Top-level registration reply: a success flag, an optional message and a RegisterData payload.
 */
package com.mimevo.app.model

data class RegisterResponse(
    val success: Boolean,
    val message: String? = null,
    val data: RegisterData? = null
)
