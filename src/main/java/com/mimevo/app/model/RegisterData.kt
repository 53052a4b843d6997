/*
 * Carries the registration payload: a message plus optional user and consultant records.
 */
package com.mimevo.app.model

data class RegisterData(
    val message: String? = null,
    val user: RegisteredUser? = null,
    val consultant: ConsultantRegistration? = null
)
