/*
 * Holds a paged product catalogue as Compose-observable state and fetches pages from the product
 * API in the view model's coroutine scope. loadProducts sets a loading or refreshing flag, then
 * launches the request. On success it either replaces the list or appends to it, then records the
 * page, next-page and error state. A private flag drops overlapping calls until the request's
 * finally block clears it.
 */
package com.mimevo.app.ui.catalogue

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mimevo.app.model.Product
import com.mimevo.app.network.ProductApiService
import kotlinx.coroutines.launch

class CatalogueViewModel(
    private val api: ProductApiService
) : ViewModel() {

    var products by mutableStateOf<List<Product>>(emptyList())
        private set

    var loading by mutableStateOf(false)
        private set

    var refreshing by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var currentPage by mutableStateOf(1)
        private set

    var hasNextPage by mutableStateOf(true)
        private set

    private var requestInProgress = false

    fun loadProducts(
        page: Int = 1,
        refresh: Boolean = false
    ) {
        // Calls made while a request is running are ignored, not queued.
        if (requestInProgress) return
        // Stops paging past the end, while a refresh or page 1 still goes through.
        if (!refresh && page > 1 && !hasNextPage) return

        requestInProgress = true
        // A later page shows loading. Page 1 or a refresh shows loading only when the list is
        // empty; otherwise it shows refreshing, so the current items stay on screen.
        if (!refresh && page != 1) {
            loading = true
        } else if (products.isEmpty()) {
            loading = true
        } else {
            refreshing = true
        }
        errorMessage = null

        viewModelScope.launch {
            try {
                val response = api.getProducts(page = page, limit = 40)
                if (response.success) {
                    val loadedProducts = response.data?.products.orEmpty()
                    // Deduplicates by id and keeps the first copy, e.g. [1,2] + [2,3] gives
                    // [1,2,3].
                    products = if (refresh || page == 1) {
                        loadedProducts.distinctBy { it.id }
                    } else {
                        (products + loadedProducts).distinctBy { it.id }
                    }
                    currentPage = response.data?.pagination?.page ?: page
                    // Without pagination data, a full page of 40 means more may exist, while 39
                    // ends paging.
                    hasNextPage = response.data?.pagination?.has_next ?: (loadedProducts.size >= 40)
                    // A successful call that leaves the list empty still sets a message.
                    errorMessage = if (products.isEmpty()) {
                        response.message ?: "No products are available right now."
                    } else {
                        null
                    }
                    Log.d("MimevoCatalogue", "Loaded ${loadedProducts.size} products on page $page")
                } else {
                    errorMessage = response.message ?: "Unable to load products. Please try again."
                    Log.e("MimevoCatalogue", "Catalogue API reported failure: ${response.message}")
                }
            } catch (e: Exception) {
                Log.e("MimevoCatalogue", "Catalogue loading failed", e)
                errorMessage = "Unable to connect to Mimevo. Check your internet connection."
            } finally {
                loading = false
                refreshing = false
                requestInProgress = false
            }
        }
    }
}
