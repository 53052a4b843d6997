/*
 * Shows one seller product screen at a time based on two remembered selections: editing takes
 * precedence over details, which takes precedence over the list. Saving an edit clears both
 * selections and increments a counter passed to the list.
 */
package com.mimevo.app.ui.seller

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mimevo.app.network.SellerProduct

@Composable
fun SellerProductsFlow(
    onBack: () -> Unit,
    onAddProduct: () -> Unit
) {
    var selectedProduct by remember { mutableStateOf<SellerProduct?>(null) }
    var editingProduct by remember { mutableStateOf<SellerProduct?>(null) }
    // Increments once per save, so the list receives a new value each time, for example 0 then 1.
    var refreshKey by remember { mutableStateOf(0) }

    // Copied to a local because a delegated state property cannot be smart-cast to non-null.
    val editing = editingProduct
    if (editing != null) {
        EditSellerProductScreen(
            product = editing,
            onBack = { editingProduct = null },
            onSaved = {
                editingProduct = null
                selectedProduct = null
                refreshKey++
            }
        )
        return
    }

    val selected = selectedProduct
    if (selected != null) {
        SellerProductDetailsScreen(
            product = selected,
            onBack = { selectedProduct = null },
            onEdit = { product -> editingProduct = product }
        )
        return
    }

    SellerProductsScreen(
        onBack = onBack,
        onAddProduct = onAddProduct,
        onProductClick = { selectedProduct = it },
        refreshKey = refreshKey
    )
}
