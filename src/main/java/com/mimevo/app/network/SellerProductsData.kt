package com.mimevo.app.network

/**
 * Nested [data] object for the seller products list response.
 *
 * @property products Products owned by the seller.
 * @property pagination Pagination metadata, null if absent.
 * @property owner Basic seller profile, null if absent.
 */
data class SellerProductsData(
    val products: List<SellerProduct>? = emptyList(),
    val pagination: SellerProductPagination? = null,
    val owner: SellerProductOwner? = null
)
