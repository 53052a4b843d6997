/*
 * Single-activity Compose storefront that switches screens through an `AppScreen` value held in
 * remembered state, with no navigation library. `MainActivity` initializes `RetrofitClient` and
 * hands rendering to `MimevoApp`, which reads login and seller status from that client.
 * `MimevoApp` holds the selected product, the checkout result and the verified payment as local
 * state. It moves them between screens through callbacks that also set the next screen. The view
 * models are created with `viewModel()` inside `setContent`, so they are scoped to the activity
 * and keep their data as the user moves between screens. Logged-out users who try to check out are
 * sent to login first, and a flag brings them back to checkout afterwards.
 */
package com.mimevo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mimevo.app.model.Product
import com.mimevo.app.network.CheckoutData
import com.mimevo.app.network.PaystackVerifyData
import com.mimevo.app.network.RetrofitClient
import com.mimevo.app.ui.auth.LoginScreen
import com.mimevo.app.ui.auth.LoginViewModel
import com.mimevo.app.ui.auth.RegisterScreen
import com.mimevo.app.ui.auth.RegisterViewModel
import com.mimevo.app.ui.cart.CartScreen
import com.mimevo.app.ui.cart.CartViewModel
import com.mimevo.app.ui.catalogue.CatalogueScreen
import com.mimevo.app.ui.payment.PaymentScreen
import com.mimevo.app.ui.product.ProductDetailsScreen
import com.mimevo.app.ui.seller.AddSellerProductScreen
import com.mimevo.app.ui.seller.SellerDashboardScreen
import com.mimevo.app.ui.seller.SellerProductsFlow

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before `setContent` so that the `RetrofitClient` calls made during the first
        // composition of `MimevoApp` (`isSeller`, `cartApi`, `isLoggedIn`) happen after the client
        // is initialized.
        RetrofitClient.initialize(applicationContext)
        setContent {
            MimevoApp()
        }
    }
}

/**
 * Palette shared by every composable below; the screens draw on `AppBackground`, and the account
 * card uses `AppSurface`.
 */
private val AppBackground = Color(0xFF07110B)
private val AppSurface = Color(0xFF101C14)
private val AppGreen = Color(0xFF16A34A)
private val AppDarkGreen = Color(0xFF0B6B3A)
private val AppWhite = Color.White
private val AppGray = Color(0xFF9CA3AF)
/**
 * Used only for the message text in `PaymentErrorScreen`.
 */
private val AppError = Color(0xFFFF8A80)

/**
 * Root composable that acts as the app's router: the `when` below renders exactly one screen per
 * `currentScreen` value, and each screen's callbacks reassign the state to move on.
 */
@Composable
fun MimevoApp() {
    // `remember` has no keys, so the seller check runs once at first composition. A seller who is
    // already signed in opens on the dashboard; everyone else opens on the catalogue.
    var currentScreen by remember {
        mutableStateOf(
            if (RetrofitClient.isSeller()) {
                AppScreen.SELLER_DASHBOARD
            } else {
                AppScreen.CATALOGUE
            }
        )
    }

    // Set by the catalogue when a product is tapped and read by the DETAILS branch; cleared on
    // back, logout and after a finished payment.
    var selectedProduct by remember { mutableStateOf<Product?>(null) }
    // Result from `CheckoutScreen`; PAYMENT needs it and its `order_id` to be non-null before
    // `PaymentScreen` can be shown.
    var checkoutData by remember { mutableStateOf<CheckoutData?>(null) }
    // Verification data copied from `paymentViewModel` when payment succeeds, so the success
    // screen can show the order reference, amount and status.
    var successfulPayment by remember { mutableStateOf<PaystackVerifyData?>(null) }

    // Only the CATALOGUE branch draws the account overlay, so this flag matters only while that
    // screen is showing.
    var showAccountMenu by remember { mutableStateOf(false) }
    // True only while a logged-out user has been sent from the cart to LOGIN, so that a successful
    // login resumes checkout instead of the usual landing screen.
    var checkoutAfterLogin by remember { mutableStateOf(false) }

    val loginViewModel: LoginViewModel = viewModel()
    val registerViewModel: RegisterViewModel = viewModel()
    // The factory lets the cart view model be built with `RetrofitClient.cartApi`; the same
    // instance is passed to the catalogue, details and cart screens, so they all see one cart.
    val cartViewModel: CartViewModel = viewModel(
        factory = CartViewModelFactory(RetrofitClient.cartApi)
    )
    val paymentViewModel: PaymentViewModel = viewModel()

    // Drops the stored token and clears every piece of flow state held here, then returns to the
    // catalogue. After this, `isLoggedIn` and `isSeller` are read again by the routing below.
    fun logout() {
        RetrofitClient.clearToken()
        selectedProduct = null
        checkoutData = null
        successfulPayment = null
        showAccountMenu = false
        currentScreen = AppScreen.CATALOGUE
    }

    // `enableEdgeToEdge` lets content draw behind the system bars, so the root pads itself by the
    // status-bar and navigation-bar insets to keep every screen clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
            .padding(
                top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding(),
                bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            )
    ) {
        when (currentScreen) {
            AppScreen.CATALOGUE -> {
                CatalogueScreen(
                    cartViewModel = cartViewModel,
                    onProductClick = {
                        selectedProduct = it
                        currentScreen = AppScreen.DETAILS
                    },
                    onCartClick = {
                        showAccountMenu = false
                        currentScreen = AppScreen.CART
                    },
                    onAccountClick = {
                        if (RetrofitClient.isLoggedIn()) {
                            // A logged-in user gets the overlay on top of the catalogue rather
                            // than a new screen; a logged-out user is sent to login instead.
                            showAccountMenu = true
                        } else {
                            showAccountMenu = false
                            currentScreen = AppScreen.LOGIN
                        }
                    }
                )

                // Declared after `CatalogueScreen` in the same `Box`, so it draws above the
                // catalogue.
                if (showAccountMenu) {
                    AccountMenuOverlay(
                        isSeller = RetrofitClient.isSeller(),
                        onDismiss = { showAccountMenu = false },
                        onSellerDashboard = {
                            showAccountMenu = false
                            currentScreen = AppScreen.SELLER_DASHBOARD
                        },
                        onLogout = { logout() }
                    )
                }
            }

            AppScreen.DETAILS -> {
                // Copied into a local `val` because a delegated `var` cannot be smart-cast from
                // `Product?` to `Product`.
                val product = selectedProduct
                if (product == null) {
                    // Shown if DETAILS is reached with no product selected; its only action is to
                    // return to the catalogue.
                    ProductSelectionErrorScreen(
                        onBack = { currentScreen = AppScreen.CATALOGUE }
                    )
                } else {
                    ProductDetailsScreen(
                        product = product,
                        cartViewModel = cartViewModel,
                        onBack = {
                            selectedProduct = null
                            currentScreen = AppScreen.CATALOGUE
                        }
                    )
                }
            }

            AppScreen.CART -> {
                // For a logged-out user, `onCheckout` sets `checkoutAfterLogin` to true and opens
                // LOGIN. For a logged-in user, it sets the flag to false and goes straight to
                // CHECKOUT.
                CartScreen(
                    cartViewModel = cartViewModel,
                    onCheckout = {
                        checkoutAfterLogin = !RetrofitClient.isLoggedIn()
                        currentScreen = if (RetrofitClient.isLoggedIn()) {
                            AppScreen.CHECKOUT
                        } else {
                            AppScreen.LOGIN
                        }
                    },
                    onContinueShopping = { currentScreen = AppScreen.CATALOGUE }
                )
            }

            AppScreen.LOGIN -> {
                LoginScreen(
                    viewModel = loginViewModel,
                    onLoginSuccess = {
                        currentScreen = if (checkoutAfterLogin) {
                            AppScreen.CHECKOUT
                        } else if (RetrofitClient.isSeller()) {
                            AppScreen.SELLER_DASHBOARD
                        } else {
                            AppScreen.CATALOGUE
                        }
                        checkoutAfterLogin = false
                    },
                    onRegister = { currentScreen = AppScreen.REGISTER }
                )
            }

            AppScreen.REGISTER -> {
                RegisterScreen(
                    viewModel = registerViewModel,
                    onRegisterSuccess = { currentScreen = AppScreen.LOGIN },
                    onBackToLogin = { currentScreen = AppScreen.LOGIN }
                )
            }

            AppScreen.SELLER_DASHBOARD -> {
                // The `Box` lets the Logout button overlay the top-end corner of the dashboard,
                // with the dashboard drawn first underneath.
                Box(modifier = Modifier.fillMaxSize()) {
                    SellerDashboardScreen(
                        onAddProduct = { currentScreen = AppScreen.SELLER_ADD_PRODUCT },
                        onViewProducts = { currentScreen = AppScreen.SELLER_PRODUCTS },
                        onBackToStore = { currentScreen = AppScreen.CATALOGUE }
                    )

                    Button(
                        onClick = { logout() },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 8.dp, end = 12.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AppDarkGreen)
                    ) {
                        Text("Logout")
                    }
                }
            }

            AppScreen.SELLER_PRODUCTS -> {
                SellerProductsFlow(
                    onBack = { currentScreen = AppScreen.SELLER_DASHBOARD },
                    onAddProduct = { currentScreen = AppScreen.SELLER_ADD_PRODUCT }
                )
            }

            AppScreen.SELLER_ADD_PRODUCT -> {
                // Saving and cancelling both lead back to the seller product list.
                AddSellerProductScreen(
                    onBack = { currentScreen = AppScreen.SELLER_PRODUCTS },
                    onSaved = { currentScreen = AppScreen.SELLER_PRODUCTS }
                )
            }

            AppScreen.CHECKOUT -> {
                CheckoutScreen(
                    onBack = { currentScreen = AppScreen.CART },
                    onCheckoutCreated = { data ->
                        checkoutData = data
                        successfulPayment = null
                        paymentViewModel.resetPaymentState()
                        currentScreen = AppScreen.PAYMENT
                    }
                )
            }

            AppScreen.PAYMENT -> {
                // Local copy for smart-casting. Either a missing checkout result or one without an
                // `order_id` shows the error screen, whose back button returns to CHECKOUT.
                val data = checkoutData
                if (data == null || data.order_id == null) {
                    PaymentErrorScreen(
                        message = "Order information is missing.",
                        onBack = { currentScreen = AppScreen.CHECKOUT }
                    )
                } else {
                    PaymentScreen(
                        checkoutData = data,
                        viewModel = paymentViewModel,
                        onPaymentSuccessful = {
                            successfulPayment = paymentViewModel.verificationData
                            currentScreen = AppScreen.PAYMENT_SUCCESS
                        },
                        onBack = { currentScreen = AppScreen.CHECKOUT }
                    )
                }
            }

            AppScreen.PAYMENT_SUCCESS -> {
                PaymentSuccessScreen(
                    payment = successfulPayment,
                    onContinueShopping = {
                        checkoutData = null
                        successfulPayment = null
                        selectedProduct = null
                        currentScreen = AppScreen.CATALOGUE
                    }
                )
            }
        }
    }
}

/**
 * Account menu drawn over the catalogue: a dimmed full-screen layer with a card pinned to the
 * top-end corner. Tapping the dimmed area outside the card calls `onDismiss`, and the card offers
 * an optional seller-dashboard button and a logout button.
 */
@Composable
private fun AccountMenuOverlay(
    isSeller: Boolean,
    onDismiss: () -> Unit,
    onSellerDashboard: () -> Unit,
    onLogout: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable { onDismiss() }
    ) {
        Card(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp, end = 12.dp, start = 28.dp)
                .width(270.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = AppSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = false) { }
                    .padding(18.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.AccountCircle,
                            contentDescription = null,
                            tint = AppGreen
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "My Account",
                            color = AppWhite,
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 18.sp
                        )
                    }

                    TextButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, null, tint = AppGreen)
                    }
                }

                Spacer(Modifier.height(8.dp))

                Text(
                    "Manage your Mimevo session.",
                    color = AppGray,
                    fontSize = 12.sp
                )

                Spacer(Modifier.height(18.dp))

                // The dashboard button appears only when `isSeller` is true; for other users only
                // the logout button is shown.
                if (isSeller) {
                    Button(
                        onClick = onSellerDashboard,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AppDarkGreen)
                    ) {
                        Icon(Icons.Default.Storefront, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Seller Dashboard")
                    }

                    Spacer(Modifier.height(10.dp))
                }

                // Uses its own red container color, which is not one of the shared palette values.
                Button(
                    onClick = onLogout,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF8B2525)
                    )
                ) {
                    Icon(Icons.Default.Logout, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Logout")
                }

                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Fallback for DETAILS when `selectedProduct` is null; it shows a fixed message and a single
 * button that calls `onBack`.
 */
@Composable
private fun ProductSelectionErrorScreen(
    onBack: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Product unavailable",
                color = AppWhite,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(10.dp))

            Text(
                text = "The selected product is no longer available.",
                color = AppGray,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(24.dp))

            Button(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppGreen)
            ) {
                Text("Back to Catalogue")
            }
        }
    }
}

/**
 * Generic payment failure view. `message` is shown in `AppError`, and the button always reads
 * "Back to Checkout", whatever `onBack` does.
 */
@Composable
private fun PaymentErrorScreen(
    message: String,
    onBack: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Payment",
                color = AppWhite,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(16.dp))

            Text(
                text = message,
                color = AppError,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(24.dp))

            Button(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppDarkGreen)
            ) {
                Text("Back to Checkout")
            }
        }
    }
}

/**
 * Confirmation screen after a verified payment. `payment` may be null, so each detail line
 * (reference, amount, status) is shown only when its value is present; the heading and button
 * always appear.
 */
@Composable
private fun PaymentSuccessScreen(
    payment: PaystackVerifyData?,
    onContinueShopping: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "✓",
                color = AppGreen,
                fontSize = 52.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = "Payment Successful!",
                color = AppGreen,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(16.dp))

            Text(
                text = "Thank you for shopping on Mimevo.",
                color = AppWhite,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(24.dp))

            // `orEmpty` turns a null payment or null reference into an empty string, so the single
            // `isNotBlank` check skips null, empty and whitespace-only references.
            val reference = payment?.order_reference.orEmpty()
            if (reference.isNotBlank()) {
                Text(
                    text = "Order ID: $reference",
                    color = AppGray,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
            }

            // Formats with thousands separators and two decimals using the default locale; in an
            // English locale, an amount of 12500.5 prints as ₦12,500.50.
            payment?.amount_major?.let { amount ->
                Text(
                    text = "₦${String.format("%,.2f", amount)}",
                    color = AppWhite,
                    fontWeight = FontWeight.Bold,
                    fontSize = 28.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
            }

            // `isNullOrBlank` covers both a null payment and a null or blank status, so the
            // template below interpolates `order_status` only when it holds text.
            if (!payment?.order_status.isNullOrBlank()) {
                Text(
                    text = "Order status: ${payment?.order_status}",
                    color = AppGray,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
            }

            // Adds to the 8dp left by any detail line above, putting at least 24dp between the
            // details and the button.
            Spacer(Modifier.height(24.dp))

            Button(
                onClick = onContinueShopping,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppGreen)
            ) {
                Text("Continue Shopping")
            }
        }
    }
}
