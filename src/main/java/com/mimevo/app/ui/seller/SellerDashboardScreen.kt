/*
 * Draws the seller's home screen: a title, a greeting and three full-width buttons for adding
 * products, viewing products and going back to the store. The only data it reads is a display name
 * from RetrofitClient, which picks between a personal greeting and a generic subtitle. Every
 * button just calls the callback passed in, so all navigation is decided by the caller.
 */
package com.mimevo.app.ui.seller

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevo.app.network.RetrofitClient

/**
 * These colors are private to this file, so the same names declared in the other seller screens do
 * not clash.
 */
private val SellerBackground = Color(0xFF07110B)
private val SellerGreen = Color(0xFF16A34A)
private val SellerDarkGreen = Color(0xFF0B6B3A)
private val SellerWhite = Color.White
private val SellerGray = Color(0xFF9CA3AF)

@Composable
fun SellerDashboardScreen(
    onAddProduct: () -> Unit,
    onViewProducts: () -> Unit,
    onBackToStore: () -> Unit
) {
    // Prefers a non-blank business name, then a non-blank user name; if both are null or blank,
    // sellerName is null. Example: a business name of only spaces and a non-blank user name gives
    // the user name, because takeIf turns the blank value into null and ?: moves on.
    val sellerName = RetrofitClient.getBusinessName()?.takeIf { it.isNotBlank() }
        ?: RetrofitClient.getUserName()?.takeIf { it.isNotBlank() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SellerBackground)
            .padding(horizontal = 18.dp, vertical = 20.dp)
    ) {
        // Leaves room for the Logout button drawn over the top right corner.
        Spacer(Modifier.height(48.dp))

        Text(
            text = "Seller Dashboard",
            color = SellerWhite,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(Modifier.height(4.dp))

        // With no name the subtitle switches to a generic line, so the greeting never prints
        // "null".
        Text(
            text = if (sellerName != null) {
                "Welcome back, $sellerName."
            } else {
                "Manage your products on Mimevo."
            },
            color = SellerGray,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(28.dp))

        // The two filled buttons match in height and shape and differ only in container color;
        // Back to Store below is an OutlinedButton and slightly shorter.
        Button(
            onClick = onAddProduct,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SellerGreen)
        ) {
            Text("Add Product", fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(12.dp))

        Button(
            onClick = onViewProducts,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SellerDarkGreen)
        ) {
            Text("View Products", fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(12.dp))

        OutlinedButton(
            onClick = onBackToStore,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Back to Store")
        }
    }
}
