/*
 * Ties SearchBar to the shared query state: each edit writes the new text, and clearing sets it to
 * "", so the header's title becomes blank-based again.
 */
package com.mimevo.app.ui.catalogue

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyGridItemScope.CatalogueSearchBarItem(searchQuery: MutableState<String>) {
    SearchBar(
        searchQuery = searchQuery.value,
        onSearchQueryChange = { searchQuery.value = it },
        onClearSearch = { searchQuery.value = "" }
    )
}
