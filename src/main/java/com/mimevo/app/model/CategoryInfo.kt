/*
 * Category record of id, name and slug, each nullable and defaulting to null.
 */
package com.mimevo.app.model

data class CategoryInfo(
    val id: Int? = null,
    val name: String? = null,
    val slug: String? = null
)
