/*
 * Groups a category list with a total; total is stored on its own and is not computed from the
 * list size.
 */
package com.mimevo.app.network

data class CategoryData(
    val categories: List<ProductCategory> = emptyList(),
    val total: Int = 0
)
