/*
 * Describes a newly registered account; every field is nullable and defaults to null.
 */
package com.mimevo.app.model

data class RegisteredUser(
    val id: Int? = null,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val role: String? = null
)
