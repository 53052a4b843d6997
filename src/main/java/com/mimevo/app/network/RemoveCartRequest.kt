/*
 * Carries one required product_id and nothing else, so every instance names exactly one product.
 */
package com.mimevo.app.network

data class RemoveCartRequest(
    val product_id: Int
)
