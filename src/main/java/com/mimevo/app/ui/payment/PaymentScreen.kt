/*
 * Renders the payment step for one order and drives its flow through the view model. A launch
 * effect starts payment initialization, the user opens the returned authorization URL in an
 * external app, and each resume after that asks the server to verify the payment. On every
 * recomposition the screen reads the view model's flags (initializing, verifying, paymentOpened,
 * paymentSuccessful and the two error fields) to choose a status line, its colour and which action
 * block to show. When paymentSuccessful becomes true, the screen hands control back through
 * onPaymentSuccessful. A missing order id becomes 0, and a non-positive id blocks every initialize
 * and verify call.
 */
package com.mimevo.app.ui.payment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.mimevo.app.PaymentViewModel
import com.mimevo.app.network.CheckoutData

/**
 * Colour palette for this screen. Green is internal so other files in the module can reuse it,
 * while the rest stay private here.
 */
private val Dark = Color(0xFF07110B)

internal val Green = Color(0xFF16A34A)

private val Card = Color(0xFF101C14)

private val White = Color.White

private val Gray = Color(0xFF9CA3AF)

private val Red = Color(0xFFEF4444)

private val Yellow = Color(0xFFFACC15)

@Composable
fun PaymentScreen(checkoutData: CheckoutData, viewModel: PaymentViewModel, onPaymentSuccessful: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // A null order_id becomes 0, which every guard below treats as an invalid order.
    val orderId = checkoutData.order_id ?: 0

    // Keyed on orderId, so it runs on first composition and again only if the id changes. The
    // guards skip initialization when the payment already succeeded, already has data or is
    // already preparing, so recomposing or re-entering with the same view model does not start a
    // second request.
    LaunchedEffect(key1 = orderId) {
        if (orderId > 0 && !viewModel.paymentSuccessful && viewModel.paymentData == null && !viewModel.initializing) {
            viewModel.initializePayment(orderId)
        }
    }
    // Runs on each ON_RESUME. Requiring paymentOpened means verification starts only after
    // checkout was actually launched and the user came back. The verifying and initializing checks
    // stop requests from overlapping.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (viewModel.paymentOpened && !viewModel.paymentSuccessful && !viewModel.verifying && !viewModel.initializing && orderId > 0) {
            viewModel.verifyPayment()
        }
    }
    // Keyed on the flag, so the callback runs when it changes from false to true. If the view
    // model already reports success on entry, the callback runs on first composition.
    LaunchedEffect(key1 = viewModel.paymentSuccessful) {
        if (viewModel.paymentSuccessful) {
            onPaymentSuccessful()
        }
    }
    // The order of the branches sets priority: success, then an in-flight verify, then
    // initializing, then the errors. For example, with paymentOpened true and verificationError
    // set, the text reads "not yet confirmed" rather than "awaiting confirmation".
    val paymentStatus = when {
        viewModel.paymentSuccessful -> "Payment status: successful"
        viewModel.verifying -> "Payment status: verifying"
        viewModel.initializing -> "Payment status: preparing"
        viewModel.initializationError != null -> "Payment status: initialization failed"
        viewModel.verificationError != null -> "Payment status: not yet confirmed"
        viewModel.paymentOpened -> "Payment status: awaiting confirmation"
        else -> "Payment status: pending"
    }
    // Only success and the two error states get their own colour. Every in-progress or idle state
    // shows yellow.
    val paymentStatusColor = when {
        viewModel.paymentSuccessful -> Green
        viewModel.initializationError != null -> Red
        viewModel.verificationError != null -> Red
        else -> Yellow
    }
    Column(modifier = Modifier.fillMaxSize().background(Dark).padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(
            text = "Secure Payment",
            color = White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "Complete your payment securely with Paystack.",
            color = Gray,
            fontSize = 15.sp
        )
        Spacer(modifier = Modifier.height(24.dp))
        Column(modifier = Modifier.fillMaxWidth().background(Card).padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val orderReference = checkoutData.reference
            // The whole reference row, including its spacer, is left out when the reference is
            // null or blank, so Amount becomes the first entry.
            if (!orderReference.isNullOrBlank()) {
                Text(
                    text = "Order reference",
                    color = Gray,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    text = orderReference,
                    color = White,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(14.dp))
            }
            // Prefers the naira payment amount, then the order total, then 0.0, so the amount text
            // always has a number.
            val amount = checkoutData.payment_amount_naira ?: checkoutData.total ?: 0.0
            Text(
                text = "Amount",
                color = Gray,
                fontSize = 13.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            // String.format uses the device's default locale, so grouping and decimal marks follow
            // it. For example, 1234.5 shows as "NGN 1,234.50" under an English locale.
            Text(
                text = "NGN ${String.format("%,.2f", amount)}",
                color = Green,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = paymentStatus,
                color = paymentStatusColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        // This chain follows the same priority as the status text, except that an invalid id comes
        // first and offers no action.
        if (orderId <= 0) {
            Text(
                text = "Invalid order. Return to checkout and try again.",
                color = Red,
                fontSize = 14.sp
            )
        } else if (viewModel.paymentSuccessful) {
            CircularProgressIndicator(color = Green)
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Payment verified successfully.",
                color = Green,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        } else if (viewModel.initializing) {
            CircularProgressIndicator(color = Green)
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Preparing secure payment...",
                color = Gray
            )
        } else if (viewModel.initializationError != null) {
            Text(
                text = viewModel.initializationError ?: "Unable to initialize payment.",
                color = Red,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(15.dp))
            // Calls initialization directly, without the effect's guards. The button is disabled
            // while viewModel.isLoading is true.
            Button(
                onClick = {
                    viewModel.initializePayment(orderId)
                },
                enabled = !viewModel.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = Green)
            ) {
                Text(text = "Try Again")
            }
        } else if (viewModel.verifying) {
            CircularProgressIndicator(color = Green)
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Checking payment with Paystack...",
                color = Gray
            )
        } else if (viewModel.verificationError != null) {
            Text(
                text = viewModel.verificationError ?: "Payment has not yet been confirmed.",
                color = Red,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(14.dp))
            // Retries verification on demand instead of waiting for the next resume.
            Button(
                onClick = {
                    viewModel.verifyPayment()
                },
                enabled = !viewModel.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = Green)
            ) {
                Text(text = "Check Payment Again")
            }
        } else {
            // Reached when no earlier state matched: either initialization produced data, or it
            // has not run or has returned nothing yet.
            val authorizationUrl = viewModel.paymentData?.authorization_url
            if (!authorizationUrl.isNullOrBlank()) {
                Button(
                    onClick = {
                        val checkoutUri = Uri.parse(authorizationUrl)
                        val host = checkoutUri.host
                        // Only Paystack hosts over HTTPS are opened in the browser
                        val trustedHost = host.equals("checkout.paystack.com", ignoreCase = true) || host.equals("paystack.com", ignoreCase = true) || host?.endsWith(".paystack.com", ignoreCase = true) == true
                        if (checkoutUri.scheme.equals("https", ignoreCase = true) && trustedHost) {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, checkoutUri)
                                context.startActivity(intent)
                                // Marked only after startActivity returns without throwing. A
                                // failed launch therefore leaves paymentOpened false, and the
                                // resume effect keeps skipping verification.
                                viewModel.markPaymentOpened()
                            } catch (_: ActivityNotFoundException) {
                                Toast.makeText(context, "No app can open the Paystack checkout page.", Toast.LENGTH_LONG).show()
                            } catch (_: SecurityException) {
                                Toast.makeText(context, "The Paystack checkout page could not be opened.", Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = !viewModel.isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = Green)
                ) {
                    Text(text = "Open Secure Paystack Checkout")
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "After checkout, return to Mimevo. Your payment will be checked by the server.",
                    color = Gray,
                    fontSize = 13.sp
                )
            } else {
                // Shown when paymentData or its URL is null or blank, for example when
                // initialization returned no link. The retry below starts initialization again.
                Text(
                    text = "The payment link is unavailable.",
                    color = Red,
                    fontSize = 14.sp
                )
                Spacer(modifier = Modifier.height(12.dp))
                Button(
                    onClick = {
                        viewModel.initializePayment(orderId)
                    },
                    enabled = !viewModel.isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = Green)
                ) {
                    Text(text = "Prepare Payment Again")
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
        // Back to Checkout is shown in every state, including while a request is running, and
        // simply calls the onBack callback.
        TextButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = "Back to Checkout",
                color = Color.White
            )
        }
    }
}
