/*
 * Builds a CartViewModel around the given CartApiService; a request for any other ViewModel class
 * throws IllegalArgumentException.
 */
package com.mimevo.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mimevo.app.network.CartApiService
import com.mimevo.app.ui.cart.CartViewModel

class CartViewModelFactory(
    private val cartApi: CartApiService
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CartViewModel::class.java)) {
            // The unchecked cast holds because isAssignableFrom has just passed.
            return CartViewModel(cartApi) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
