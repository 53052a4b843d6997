/*
 * Builds CatalogueViewModel with the given API service for ViewModelProvider; any other requested
 * class throws IllegalArgumentException.
 */
package com.mimevo.app.ui.catalogue

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mimevo.app.network.ProductApiService

class CatalogueViewModelFactory(
    private val api: ProductApiService
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also matches supertypes of CatalogueViewModel, which is why the cast below is unchecked.
        if (modelClass.isAssignableFrom(CatalogueViewModel::class.java)) {
            return CatalogueViewModel(api) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
