/*
 * Renders a scrollable checkout form whose six text fields read from and write straight to
 * properties of CheckoutViewModel, so the view model holds all of the form's state. Pressing the
 * green button calls createCheckout, and both buttons stay disabled while the view model reports
 * loading. A LaunchedEffect watches the success flag and the checkout data, passes the data to
 * onCheckoutCreated once both are set, and then calls resetSuccess. A non-blank error message
 * appears above the buttons.
 */
package com.mimevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mimevo.app.network.CheckoutData

private val CheckoutBackground = Color(0xFF07110B)
/**
 * Container color of the "Continue to Payment" button.
 */
private val CheckoutGreen = Color(0xFF0B6B3A)

/**
 * The caller decides where to go next. onBack runs on Cancel, and onCheckoutCreated receives the
 * created CheckoutData.
 */
@Composable
fun CheckoutScreen(
    viewModel: CheckoutViewModel = viewModel(),
    onBack: () -> Unit,
    onCheckoutCreated: (CheckoutData) -> Unit
) {
    // Keying on both values restarts the effect when either one changes. The hand-off therefore
    // runs after a recomposition sees success set, whichever of the two values arrives last.
    LaunchedEffect(viewModel.checkoutSuccessful, viewModel.checkoutData) {
        if (viewModel.checkoutSuccessful && viewModel.checkoutData != null) {
            // The non-null assertion relies on the null check on the line before. resetSuccess is
            // called only after the callback has the data.
            onCheckoutCreated(viewModel.checkoutData!!)
            viewModel.resetSuccess()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Checkout",
            style = MaterialTheme.typography.headlineMedium,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(24.dp))

        // Delivery Details Form
        OutlinedTextField(
            value = viewModel.deliveryName,
            onValueChange = { viewModel.deliveryName = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Full Name") },
            singleLine = true
        )
        Spacer(Modifier.height(14.dp))

        OutlinedTextField(
            value = viewModel.deliveryPhone,
            onValueChange = { viewModel.deliveryPhone = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Phone Number") },
            singleLine = true
        )
        Spacer(Modifier.height(14.dp))

        // minLines = 3 without singleLine lets the address take several lines, unlike the name,
        // phone, city and state fields. The instructions field below works the same way.
        OutlinedTextField(
            value = viewModel.deliveryAddress,
            onValueChange = { viewModel.deliveryAddress = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Delivery Address") },
            minLines = 3
        )
        Spacer(Modifier.height(14.dp))

        OutlinedTextField(
            value = viewModel.deliveryCity,
            onValueChange = { viewModel.deliveryCity = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("City") },
            singleLine = true
        )
        Spacer(Modifier.height(14.dp))

        OutlinedTextField(
            value = viewModel.deliveryState,
            onValueChange = { viewModel.deliveryState = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("State") },
            singleLine = true
        )
        Spacer(Modifier.height(14.dp))

        OutlinedTextField(
            value = viewModel.deliveryNote,
            onValueChange = { viewModel.deliveryNote = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Delivery Instructions (Optional)") },
            minLines = 3
        )
        Spacer(Modifier.height(24.dp))

        // A null or blank message draws nothing, so neither the text nor its 16dp spacer takes up
        // room.
        viewModel.errorMessage?.let {
            if (it.isNotBlank()) {
                Text(text = it, color = Color(0xFFFF8A80), modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
            }
        }

        // Taps start createCheckout only while loading is false. During a request the button is
        // disabled and its label switches to "Creating Order...".
        Button(
            onClick = { viewModel.createCheckout() },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CheckoutGreen),
            enabled = !viewModel.loading
        ) {
            Text(if (viewModel.loading) "Creating Order..." else "Continue to Payment", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))

        // Cancel is disabled under the same loading condition, so the user cannot leave through
        // this button while a checkout request is in progress.
        Button(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray),
            enabled = !viewModel.loading
        ) {
            Text("Cancel")
        }
    }
}
