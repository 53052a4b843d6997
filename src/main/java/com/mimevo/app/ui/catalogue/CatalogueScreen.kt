/*
 * Shows the product catalogue as a two-column grid under a header bar with account and cart icons.
 * CatalogueViewModel holds the product list, page counter, loading and error state. The screen
 * filters that list locally by the search text. It asks the view model for page 1 on every resume,
 * and for the next page when the last filtered card is composed. The cart badge reads the
 * CartViewModel passed in by the caller.
 */
package com.mimevo.app.ui.catalogue

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mimevo.app.model.Product
import com.mimevo.app.network.RetrofitClient
import com.mimevo.app.ui.cart.CartViewModel
import com.mimevo.app.ui.product.formatPrice

private val MimevoDark = Color(0xFF07110B)
private val MimevoCard = Color(0xFF101C14)
/**
 * Unlike the two above, these colours are not private, so code outside this file can reuse them.
 */
val MimevoWhite = Color.White
val MimevoGray = Color(0xFF9CA3AF)
val MimevoGreen = Color(0xFF16A34A)
val MimevoLightGreen = Color(0xFF4ADE80)

@Composable
fun CatalogueScreen(
    cartViewModel: CartViewModel,
    onProductClick: (Product) -> Unit,
    onCartClick: () -> Unit,
    onAccountClick: () -> Unit
) {
    // viewModel() returns the instance held by the current ViewModelStoreOwner and builds it with
    // the factory only the first time. The product list therefore survives recomposition and
    // configuration changes.
    val model: CatalogueViewModel = viewModel(
        factory = CatalogueViewModelFactory(RetrofitClient.productApi)
    )
    // The raw text is kept untrimmed so the field shows exactly what was typed; only the filter
    // uses the trimmed copy.
    val searchQuery = remember { mutableStateOf("") }
    val query = searchQuery.value.trim()
    // Recomputed only when the product list or the trimmed query changes. A blank query keeps
    // every product. Otherwise a product stays if the query occurs, ignoring case, in its name,
    // description or category name; a null description or category counts as empty. For example,
    // typing " pine " gives "pine", which keeps "Sweet Pineapples" by its name.
    val filteredProducts = remember(model.products, query) {
        model.products.filter { product ->
            query.isBlank() ||
                product.name.contains(query, ignoreCase = true) ||
                product.description.orEmpty().contains(query, ignoreCase = true) ||
                product.category?.name.orEmpty().contains(query, ignoreCase = true)
        }
    }

    // Loads page 1 when the screen opens and refreshes the catalogue whenever the activity resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer follows a new owner and is removed on dispose. Without
    // onDispose, the lifecycle would keep calling loadProducts after this screen has left. An
    // observer added to an already resumed lifecycle receives ON_RESUME at once, which is what
    // makes opening the screen load.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.loadProducts(1, true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(modifier = Modifier.fillMaxSize().background(MimevoDark)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Mimevo", color = MimevoGreen, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            // The weighted spacer takes all free width, pushing the icons and the badge to the
            // right edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onAccountClick) {
                Icon(Icons.Default.AccountCircle, contentDescription = "Account", tint = MimevoWhite)
            }
            IconButton(onClick = onCartClick) {
                Icon(Icons.Default.ShoppingCart, contentDescription = "Cart", tint = MimevoWhite)
            }
            // A missing cart counts as 0, and the count is drawn only when above zero, so an empty
            // or unloaded cart shows no badge.
            val cartCount = cartViewModel.cart?.item_count ?: 0
            if (cartCount > 0) {
                Text("$cartCount", color = MimevoLightGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Full-width rows use GridItemSpan(maxLineSpan), so the search bar, header, messages and
        // spinner span both columns, while each product card takes one.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The state object itself is handed down, so the child reads and writes the same query
            // that drives filteredProducts.
            item(span = { GridItemSpan(maxLineSpan) }) { CatalogueSearchBarItem(searchQuery) }
            item(span = { GridItemSpan(maxLineSpan) }) {
                CatalogueHeaderItem(model, model.products, filteredProducts, searchQuery)
            }
            model.errorMessage?.let { message ->
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(message, color = MimevoGray, fontSize = 14.sp, modifier = Modifier.padding(vertical = 24.dp))
                }
            }
            // Shown only when products exist but none survive the filter. An empty catalogue shows
            // nothing here, leaving any error message to explain it.
            if (model.products.isNotEmpty() && filteredProducts.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("No products match your search.", color = MimevoGray, fontSize = 14.sp, modifier = Modifier.padding(vertical = 24.dp))
                }
            }
            // Keys are product ids, so ids must be unique across the list. Keys also keep each
            // card's state with its product when filtering changes which rows are shown.
            items(filteredProducts, key = { it.id }) { product ->
                ProductCard(product = product, onClick = { onProductClick(product) })
                // This is the paging trigger. The effect runs once when the last filtered card is
                // composed, and again only when a different product becomes last, for example
                // after page 2 is appended. With a search active, the last match triggers the
                // load, so paging continues while filtering.
                if (product.id == filteredProducts.last().id) {
                    LaunchedEffect(product.id) { model.loadProducts(model.currentPage + 1) }
                }
            }
            // Appended after the cards, so the spinner sits at the bottom while a page is loading.
            if (model.loading) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    CircularProgressIndicator(color = MimevoGreen, modifier = Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).padding(24.dp))
                }
            }
        }
    }
}

@Composable
fun SearchBar(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onClearSearch: () -> Unit
) {
    // Stateless: the caller owns the text and decides what clearing does.
    OutlinedTextField(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Search products", color = MimevoGray) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = MimevoGray) },
        trailingIcon = {
            if (searchQuery.isNotEmpty()) {
                // The clear button exists only while there is text, so an empty field shows no
                // close icon.
                IconButton(onClick = onClearSearch) {
                    Icon(Icons.Default.Close, contentDescription = "Clear search", tint = MimevoGray)
                }
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}

@Composable
private fun ProductCard(product: Product, onClick: () -> Unit) {
    // clip comes before background and clickable, so the card colour and the touch ripple both
    // keep the rounded corners. padding comes after clickable, so the whole card, inset included,
    // is the tap target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MimevoCard)
            .clickable { onClick() }
            .padding(10.dp)
    ) {
        // Uses publicImageUrl when present, otherwise image. Crop fills the fixed 120.dp box and
        // cuts off whatever does not fit. The white background shows while the image loads or if
        // it fails.
        AsyncImage(
            model = product.publicImageUrl ?: product.image,
            contentDescription = product.name,
            modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(10.dp)).background(MimevoWhite),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(8.dp))
        Text(product.name, color = MimevoWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        // Shows effectivePrice when present, else price, through formatPrice; for example, 1500.0
        // becomes "₦1,500.00".
        Text(
            "₦${formatPrice(product.effectivePrice ?: product.price)}",
            color = MimevoGreen,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
