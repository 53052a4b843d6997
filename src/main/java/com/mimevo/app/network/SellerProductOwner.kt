/*
 * Holds a product owner's identity, business name, role and verified flag, each optional and null
 * by default.
 */
package com.mimevo.app.network

data class SellerProductOwner(
    val id: Int? = null,
    val name: String? = null,
    val owner_name: String? = null,
    val business_name: String? = null,
    val role: String? = null,
    val verified: Boolean? = null
)
