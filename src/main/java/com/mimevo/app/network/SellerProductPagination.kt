/*
 * Holds paging counters under two parallel sets of names, each nullable, so readers should check
 * whichever set is filled.
 */
package com.mimevo.app.network

data class SellerProductPagination(
    val page: Int? = null,
    val limit: Int? = null,
    val total: Int? = null,
    val pages: Int? = null,
    val current_page: Int? = null,
    val per_page: Int? = null,
    val total_pages: Int? = null
)
