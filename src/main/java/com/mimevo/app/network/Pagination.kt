/*
 * Paging state whose defaults describe page 1 of 20 items, zero total, and no next or previous
 * page.
 */
package com.mimevo.app.network

data class Pagination(
    val page: Int = 1,
    val limit: Int = 20,
    val total: Int = 0,
    val total_pages: Int = 1,
    val has_next: Boolean = false,
    val has_previous: Boolean = false
)
