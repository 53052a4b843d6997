/*
 * Enumerates eleven screens, spanning catalogue, cart, sign-in, seller pages, checkout and
 * payment.
 */
package com.mimevo.app

enum class AppScreen {
    CATALOGUE,
    DETAILS,
    CART,
    LOGIN,
    REGISTER,
    SELLER_DASHBOARD,
    SELLER_PRODUCTS,
    SELLER_ADD_PRODUCT,
    CHECKOUT,
    PAYMENT,
    PAYMENT_SUCCESS
}
