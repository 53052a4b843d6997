/*
 * Holds one category record, where only id and name must be given and the rest default to null.
 */
package com.mimevo.app.network

data class ProductCategory(
    val id: Int,
    val name: String,
    val slug: String? = null,
    val description: String? = null,
    val status: String? = null
)
