/*
 * Shows the payment step for one order. The view model is asked to prepare a payment when the
 * order id first appears. The screen then draws a loading state, an error with retry, or the
 * amount with pay, verify and cancel buttons, all read from the view model's fields. Pressing pay
 * records that the payment was opened and hands the authorization URL to an ACTION_VIEW activity,
 * and verification is enabled only after that. Once the view model reports a verified payment with
 * data, the result goes up through onPaymentVerified, and leaving is handled by the caller through
 * onBack.
 */
package com.mimevo.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mimevo.app.network.PaystackVerifyData

/**
 * Screen-wide colours: the first fills the Scaffold, and the second is the accent for spinners and
 * the main action buttons.
 */
private val PaymentBackground = Color(0xFF07110B)
private val PaymentGreen = Color(0xFF0B6B3A)

/**
 * orderReference is only displayed, and it is hidden when null or blank; orderId drives both
 * initialization and the retry path.
 */
@Composable
fun PaymentScreen(
    orderId: Int,
    orderReference: String?,
    onPaymentVerified: (PaystackVerifyData) -> Unit,
    onBack: () -> Unit
) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so the same view model
    // and its state outlive recomposition instead of being recreated on each pass.
    val viewModel: PaymentViewModel = viewModel()
    val context = LocalContext.current

    // Keyed on orderId, so initialization runs once when the screen enters composition and runs
    // again only if a different orderId is passed, not on every recomposition.
    LaunchedEffect(orderId) {
        viewModel.initializePayment(orderId)
    }

    // Keyed on the verified flag, so the block reruns only when that flag changes value; when the
    // flag is true and data is present, the caller is notified once per change rather than on each
    // recomposition.
    LaunchedEffect(viewModel.paymentVerified) {
        val data = viewModel.verificationData

        if (viewModel.paymentVerified && data != null) {
            onPaymentVerified(data)
        }
    }

    Scaffold(
        containerColor = PaymentBackground
    ) { padding ->

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {

                Text(
                    text = "Complete Your Payment",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )

                Spacer(Modifier.height(12.dp))

                // isNullOrBlank covers both null and whitespace-only references, so a reference of
                // " " shows no order line.
                if (!orderReference.isNullOrBlank()) {
                    Text(
                        text = "Order: $orderReference",
                        color = Color.LightGray,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(20.dp))

                // While initializing, only the title and this spinner show, because the error and
                // payment panels below both require initializing to be false.
                if (viewModel.initializing) {
                    CircularProgressIndicator(color = PaymentGreen)

                    Spacer(Modifier.height(16.dp))

                    Text(
                        text = "Preparing secure payment...",
                        color = Color.LightGray
                    )
                }

                // The error panel and the payment panel are checked independently, so if an error
                // message and initData are both present, both panels are drawn one after the
                // other.
                if (!viewModel.initializing && !viewModel.errorMessage.isNullOrBlank()) {
                    Text(
                        text = viewModel.errorMessage ?: "",
                        color = Color(0xFFFF8A80),
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(20.dp))

                    // The retry path depends on which step failed: a non-null verificationError
                    // repeats verification, and otherwise the whole initialization is run again
                    // for orderId.
                    Button(
                        onClick = {
                            if (viewModel.verificationError != null) viewModel.verifyPayment() else viewModel.initializePayment(orderId)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = PaymentGreen
                        )
                    ) {
                        Text("TRY AGAIN")
                    }

                    Spacer(Modifier.height(10.dp))

                    Button(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.DarkGray
                        )
                    ) {
                        Text("BACK")
                    }
                }

                // Copied into a local val so the null check below smart-casts, letting the Text
                // calls and the click lambda use initData without further null handling.
                val initData = viewModel.initData

                // Hidden once paymentVerified is true, so the pay and verify buttons disappear as
                // soon as verification succeeds.
                if (!viewModel.initializing && initData != null && !viewModel.paymentVerified) {
                    Text(
                        text = "Amount to Pay",
                        color = Color.LightGray
                    )

                    Spacer(Modifier.height(6.dp))

                    // A missing amount_major shows as 0.00. The %,.2f pattern groups thousands and
                    // keeps two decimals in the default locale, so 12500.5 becomes ₦12,500.50 in
                    // an English locale.
                    Text(
                        text = "₦${String.format("%,.2f", initData.amount_major ?: 0.0)}",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium
                    )

                    Spacer(Modifier.height(28.dp))

                    Button(
                        onClick = {
                            val url = initData.authorization_url

                            if (!url.isNullOrBlank()) {
                                // The opened flag is set before the external activity starts, and
                                // this is what unlocks the verify button below. A null or blank
                                // URL leaves both the flag and the verify button unchanged.
                                viewModel.markPaymentOpened()

                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url)
                                )

                                // The payment happens in another activity, so the app learns the
                                // outcome only when the user returns and presses verify.
                                context.startActivity(intent)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = PaymentGreen
                        )
                    ) {
                        Text("PAY NOW")
                    }

                    Spacer(Modifier.height(12.dp))

                    // Enabled only after pay has been pressed and only while verifying is false,
                    // so taps made during a verification are ignored.
                    Button(
                        onClick = {
                            viewModel.verifyPayment()
                        },
                        enabled = viewModel.paymentOpened && !viewModel.verifying,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF155D35)
                        )
                    ) {
                        // Button content is laid out in a row, so the spinner and the label sit
                        // side by side with the horizontal spacer between them.
                        if (viewModel.verifying) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(20.dp),
                                strokeWidth = 2.dp,
                                color = Color.White
                            )

                            Spacer(Modifier.width(8.dp))

                            Text("VERIFYING...")
                        } else {
                            Text("VERIFY PAYMENT")
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    Button(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.DarkGray
                        )
                    ) {
                        Text("CANCEL")
                    }
                }

                // This block sits outside both panel conditions, so the progress text appears
                // whenever verifying is true, whichever button started the verification.
                if (viewModel.verifying) {
                    Spacer(Modifier.height(16.dp))

                    CircularProgressIndicator(color = PaymentGreen)

                    Spacer(Modifier.height(12.dp))

                    Text(
                        text = "Verifying your payment...",
                        color = Color.LightGray
                    )
                }
            }
        }
    }
}
