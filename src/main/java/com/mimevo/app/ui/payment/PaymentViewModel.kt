/*
 * Runs a two-step payment flow for an order. initializePayment asks the server for an
 * authorization URL and a payment reference, markPaymentOpened records that the payment page was
 * opened, and verifyPayment asks the server to confirm the payment using the stored reference.
 * Every result is a Compose state property with a private setter, so the UI can read and observe
 * it while only these methods change it. Each request runs in viewModelScope, and the
 * initializing, verifying and paymentSuccessful flags stop overlapping or repeated calls.
 * resetPaymentState clears everything for a fresh attempt.
 */
package com.mimevo.app.ui.payment

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mimevo.app.network.PaystackInitData
import com.mimevo.app.network.PaystackInitRequest
import com.mimevo.app.network.PaystackVerifyData
import com.mimevo.app.network.PaystackVerifyRequest
import com.mimevo.app.network.RetrofitClient
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.CancellationException

class PaymentViewModel : ViewModel() {

    /**
     * True while the initialization request is running. It is set inside the coroutine and cleared
     * in its finally block.
     */
    var initializing by mutableStateOf(false)
        private set

    var verifying by mutableStateOf(false)
        private set

    var initializationError by mutableStateOf<String?>(null)
        private set

    var verificationError by mutableStateOf<String?>(null)
        private set

    var paymentData by mutableStateOf<PaystackInitData?>(null)
        private set

    var verificationData by mutableStateOf<PaystackVerifyData?>(null)
        private set

    /**
     * Set only after a response passes every check. Together with paymentData, it lets
     * initializePayment skip a second request for the same payment.
     */
    var paymentInitialized by mutableStateOf(false)
        private set

    /**
     * Once true, both network methods return at once until resetPaymentState clears it.
     */
    var paymentSuccessful by mutableStateOf(false)
        private set

    var paymentOpened by mutableStateOf(false)
        private set

    var verificationAttempted by mutableStateOf(false)
        private set

    /**
     * Recorded before the request starts, so it keeps the order and reference even when
     * verification later fails.
     */
    var lastVerificationOrderId by mutableStateOf<Int?>(null)
        private set

    var lastVerificationReference by mutableStateOf<String?>(null)
        private set

    /**
     * Written only by httpErrorMessage. Each new request and both error-reset methods clear it.
     */
    var lastHttpStatusCode by mutableStateOf<Int?>(null)
        private set

    /**
     * Returns a non-blank "message" field first, then a non-blank "error" field, and otherwise the
     * raw body cut to 1000 characters. Blank fields are skipped because optString gives an empty
     * string for a missing key. For example, {"error":"Order already paid"} yields "Order already
     * paid".
     */
    private fun extractServerMessage(body: String?): String? {
        if (body.isNullOrBlank()) return null

        return try {
            val json = JSONObject(body)
            json.optString("message")
                .takeIf { it.isNotBlank() }
                ?: json.optString("error")
                    .takeIf { it.isNotBlank() }
                ?: body.take(1000)
        } catch (e: Exception) {
            // A body that is not a JSON object, such as an HTML error page, lands here and is
            // returned cut to 1000 characters.
            body.take(1000)
        }
    }

    /**
     * Builds the text shown for a non-2xx response and records its status code. For example, a 422
     * with an empty body gives "Payment initialization failed (HTTP 422): The payment request
     * could not be processed."
     */
    private fun <T> httpErrorMessage(
        response: Response<T>,
        operation: String
    ): String {
        val code = response.code()
        lastHttpStatusCode = code

        // Reading the error body can throw. In that case it counts as having no body, and the
        // message falls back to the status-based text.
        val rawErrorBody = try {
            response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }

        val serverMessage = extractServerMessage(rawErrorBody)
        // Used only when the server sent no readable message.
        val friendlyFallback = when (code) {
            400 -> "The server rejected the request."
            401 -> "Please sign in again."
            403 -> "You are not authorized to perform this action."
            404 -> "The payment endpoint or requested resource was not found."
            405 -> "The server does not allow this request method."
            408 -> "The request timed out."
            422 -> "The payment request could not be processed."
            429 -> "Too many requests. Please try again shortly."
            in 500..599 -> "The payment server encountered an error."
            else -> "The server returned HTTP $code."
        }

        return "$operation failed (HTTP $code): ${serverMessage ?: friendlyFallback}"
    }

    fun initializePayment(orderId: Int) {
        // Stops a second request while one is running, during verification, or after a payment has
        // been confirmed.
        if (initializing || verifying || paymentSuccessful) return

        if (orderId <= 0) {
            initializationError = "Invalid order ID."
            return
        }

        // An already initialized payment with a URL and reference is reused.
        val currentPayment = paymentData
        if (
            paymentInitialized &&
            !currentPayment?.authorization_url.isNullOrBlank() &&
            !currentPayment?.payment_reference.isNullOrBlank()
        ) {
            return
        }

        // The guards above run before the coroutine sets initializing. Any guard failure sets an
        // error or returns without touching the busy flags.
        viewModelScope.launch {
            initializing = true
            initializationError = null
            lastHttpStatusCode = null

            try {
                val response = RetrofitClient.paystackApi.initializePayment(
                    PaystackInitRequest(orderId)
                )

                if (!response.isSuccessful) {
                    initializationError = httpErrorMessage(response, "Payment initialization")
                    return@launch
                }

                val body = response.body()
                if (body == null) {
                    initializationError =
                        "The server returned an empty payment response."
                    return@launch
                }

                if (!body.success) {
                    initializationError =
                        body.message ?: "Payment initialization failed."
                    return@launch
                }

                val payment = body.data
                if (payment == null) {
                    initializationError =
                        "The server returned no payment details."
                    return@launch
                }

                // Only trimmed copies are validated. paymentData keeps the object as received,
                // which is why verifyPayment trims the reference again.
                val authorizationUrl = payment.authorization_url?.trim()
                val reference = payment.payment_reference?.trim()

                if (authorizationUrl.isNullOrBlank()) {
                    initializationError =
                        "The payment authorization URL is missing."
                    return@launch
                }

                if (reference.isNullOrBlank()) {
                    initializationError =
                        "The payment reference is missing."
                    return@launch
                }

                if (!authorizationUrl.startsWith("https://", ignoreCase = true)) {
                    initializationError =
                        "The server returned an invalid payment URL."
                    return@launch
                }

                // A new payment clears any earlier verification result, so the new reference
                // starts out unverified.
                paymentData = payment
                paymentInitialized = true
                paymentOpened = false
                paymentSuccessful = false
                verificationAttempted = false
                verificationData = null
                verificationError = null
                initializationError = null

            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                initializationError =
                    "Network connection failed. Check your internet connection and try again."
            } catch (e: Exception) {
                initializationError =
                    e.message ?: "An unexpected payment initialization error occurred."
            } finally {
                // Runs on every early return as well, so the busy flag can never stay stuck at
                // true.
                initializing = false
            }
        }
    }

    fun markPaymentOpened() {
        // After a confirmed payment, opening the page again is not recorded.
        if (!paymentSuccessful) {
            paymentOpened = true
        }
    }

    fun verifyPayment(orderId: Int) {
        // Shares the busy guards with initializePayment, so the two requests never run at the same
        // time.
        if (verifying || initializing || paymentSuccessful) return

        if (orderId <= 0) {
            verificationError =
                "Invalid order ID. Return to checkout and try again."
            return
        }

        // The reference comes only from a successful initialization. Calling this before
        // initializePayment succeeds just sets an error.
        val reference = paymentData?.payment_reference?.trim()
        if (reference.isNullOrBlank()) {
            verificationError =
                "The payment reference is missing. Initialize payment again."
            return
        }

        // Stored before the request is sent, so the values are kept even if the call fails.
        lastVerificationOrderId = orderId
        lastVerificationReference = reference

        viewModelScope.launch {
            verifying = true
            verificationAttempted = true
            verificationError = null
            lastHttpStatusCode = null

            try {
                val response = RetrofitClient.paystackApi.verifyPayment(
                    PaystackVerifyRequest(
                        orderId,
                        reference
                    )
                )

                if (!response.isSuccessful) {
                    verificationError = httpErrorMessage(response, "Payment verification")
                    return@launch
                }

                val body = response.body()
                if (body == null) {
                    verificationError =
                        "The server returned an empty verification response."
                    return@launch
                }

                if (!body.success) {
                    verificationError =
                        body.message ?: "The server has not confirmed this payment."
                    return@launch
                }

                val verification = body.data
                if (verification == null) {
                    verificationError =
                        "The server returned no verified payment details."
                    return@launch
                }

                // Stored before the match checks, so the UI can show what the server returned even
                // when it is rejected below.
                verificationData = verification

                val returnedReference =
                    verification.payment_reference?.trim()

                // The server's answer must refer to the same payment and order.
                val referenceMatches =
                    !returnedReference.isNullOrBlank() &&
                            returnedReference == reference

                // A null or different order_id fails this comparison.
                val orderMatches =
                    verification.order_id == orderId

                // A null payment_status counts as unconfirmed, and "SUCCESS" matches as well as
                // "success".
                val statusConfirmed =
                    verification.payment_status.equals(
                        "success",
                        ignoreCase = true
                    )

                // The checks run in a fixed order: reference, then order, then status. Only a
                // response that matches both the reference and the order can mark the payment
                // successful.
                if (!referenceMatches) {
                    paymentSuccessful = false
                    verificationError =
                        "The verified payment reference is missing or does not match."
                    return@launch
                }

                if (!orderMatches) {
                    paymentSuccessful = false
                    verificationError =
                        "The verification response belongs to a different order."
                    return@launch
                }

                if (statusConfirmed) {
                    paymentSuccessful = true
                    verificationError = null
                } else {
                    // The server's status is quoted in the message. For example, a null status
                    // reads "Server status: unknown." The user may retry, since paymentSuccessful
                    // stays false.
                    paymentSuccessful = false
                    verificationError =
                        "Payment is not yet confirmed. Server status: " +
                                "${verification.payment_status ?: "unknown"}. " +
                                "If you completed payment, try verifying again shortly."
                }

            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                verificationError =
                    "Network connection failed during verification. Check your connection and try again."
            } catch (e: Exception) {
                verificationError =
                    e.message ?: "An unexpected payment verification error occurred."
            } finally {
                verifying = false
            }
        }
    }

    /**
     * Also clears the status code, so a stale HTTP code is not shown next to a cleared message.
     */
    fun resetVerificationError() {
        verificationError = null
        lastHttpStatusCode = null
    }

    fun resetInitializationError() {
        initializationError = null
        lastHttpStatusCode = null
    }

    fun resetPaymentState() {
        // Refused while a request is running, so a coroutine that finishes later cannot write
        // results into freshly cleared state.
        if (initializing || verifying) return

        initializationError = null
        verificationError = null
        paymentData = null
        verificationData = null
        paymentInitialized = false
        paymentSuccessful = false
        paymentOpened = false
        verificationAttempted = false
        lastVerificationOrderId = null
        lastVerificationReference = null
        lastHttpStatusCode = null
    }
}
