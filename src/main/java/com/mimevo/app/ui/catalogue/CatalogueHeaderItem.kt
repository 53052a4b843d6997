/*
 * Builds the header row of the catalogue grid, with a title and product count on the left and a
 * refresh button on the right. The text comes from the shared search query, the model's loading
 * flag and the two product lists passed in by the caller.
 */
package com.mimevo.app.ui.catalogue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mimevo.app.model.Product

@Composable
fun LazyGridItemScope.CatalogueHeaderItem(
    model: CatalogueViewModel,
    allProducts: List<Product>,
    filteredProducts: List<Product>,
    searchQuery: MutableState<String>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column {
            // Uses isBlank, so a query of only spaces such as "  " still shows "Discover
            // products".
            Text(
                text = if (searchQuery.value.isBlank()) "Discover products" else "Search results",
                color = MimevoWhite,
                fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(Modifier.height(4.dp))
            // The placeholder shows only while loading with no products yet; once any product
            // exists, a reload keeps showing the filtered count, which can read "0 products to
            // explore".
            Text(
                text = if (model.loading && allProducts.isEmpty()) "Finding products for you..." else "${filteredProducts.size} products to explore",
                color = MimevoGray,
                fontSize = 12.sp
            )
        }
        // Tapping calls loadProducts with 1 and true.
        IconButton(onClick = { model.loadProducts(1, true) }) {
            RefreshIcon(model)
        }
    }
}
