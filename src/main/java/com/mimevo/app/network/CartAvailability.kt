/*
 * Three availability checks for a cart item; each defaults to false.
 */
package com.mimevo.app.network

data class CartAvailability(
    val available: Boolean = false,
    val enough_stock: Boolean = false,
    val meets_minimum_quantity: Boolean = false
)
