/*
 * Holds a single nullable status string, which stays null when not supplied.
 */
package com.mimevo.app.model

data class ConsultantRegistration(
    val status: String? = null
)
