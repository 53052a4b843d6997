package com.mimevo.app.network

import com.mimevo.app.model.Product

/**
 * Nested [data] object for single product responses.
 *
 * @property product The requested product.
 */
data class SingleProductData(
    val product: Product? = null
)
