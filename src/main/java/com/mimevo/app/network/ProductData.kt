/*
 * Groups a list of products with optional pagination; products defaults to an empty list, never
 * null.
 */
package com.mimevo.app.network

import com.mimevo.app.model.Product

data class ProductData(
    val products: List<Product> = emptyList(),
    val pagination: Pagination? = null
)
