/*
 * Runs a two-step payment flow for one order through Paystack. initializePayment asks the backend
 * for an authorization URL and payment reference. verifyPayment later sends a reference back and
 * accepts the payment only when the returned order, reference and status all match. Every result
 * sits in a Compose state field with a private setter, so screens recompose as requests start,
 * fail or finish. The two steps share currentOrderId and initData, so verification needs an
 * earlier initializePayment call that set the order id, plus either a stored reference or one
 * passed in.
 */
package com.mimevo.app

import android.util.Log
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class PaymentViewModel : ViewModel() {

    /**
     * Mirrors whichever of initializationError or verificationError was written last, so a screen
     * can show a single message without knowing which step failed.
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    var initializationError by mutableStateOf<String?>(null)
        private set

    var verificationError by mutableStateOf<String?>(null)
        private set

    var initData by mutableStateOf<PaystackInitData?>(null)
        private set

    var verificationData by mutableStateOf<PaystackVerifyData?>(null)
        private set

    var paymentInitialized by mutableStateOf(false)
        private set

    var paymentOpened by mutableStateOf(false)
        private set

    var paymentVerified by mutableStateOf(false)
        private set

    var initializing by mutableStateOf(false)
        private set

    var verifying by mutableStateOf(false)
        private set

    /**
     * Set as soon as initialization launches, before the request. The order id survives a failed
     * initialization, so a later verifyPayment call with an explicit reference can still run for
     * that order.
     */
    var currentOrderId by mutableStateOf<Int?>(null)
        private set

    val paymentData: PaystackInitData?
        get() = initData

    val paymentSuccessful: Boolean
        get() = paymentVerified

    /**
     * Both entry points check this and return early while either request flag is true. Each flag
     * is raised inside its launched coroutine.
     */
    val isLoading: Boolean
        get() = initializing || verifying

    /**
     * Initializes a Paystack payment for the supplied order.
     *
     * An existing session for the same order with a usable authorization URL is kept.
     */
    fun initializePayment(orderId: Int) {
        if (isLoading) {
            Log.w(TAG, "Initialization ignored: another request is running.")
            return
        }

        if (orderId <= 0) {
            initializationError = "Invalid order ID. Please return to checkout."
            errorMessage = initializationError
            return
        }

        // Skips a new request when the same order already has a session with a non-blank URL. A
        // different order id, or a session that never initialized, falls through and starts over.
        if (currentOrderId == orderId && paymentInitialized && !initData?.authorization_url.isNullOrBlank()) {
            Log.d(TAG, "Existing payment session retained for order $orderId")
            return
        }

        viewModelScope.launch {
            initializing = true
            initializationError = null
            verificationError = null
            errorMessage = null

            // Earlier session results are wiped before the request, so a failed re-initialization
            // leaves no stale URL or verified flag behind.
            initData = null
            verificationData = null
            paymentInitialized = false
            paymentOpened = false
            paymentVerified = false
            currentOrderId = orderId

            try {
                Log.d(TAG, "Initializing payment for order $orderId")

                val response = RetrofitClient.paystackApi.initializePayment(
                    PaystackInitRequest(order_id = orderId)
                )

                // Builds the error text from a fallback chain: a message parsed from the JSON
                // body, then the raw body if it is not blank, then fixed text. For example, a 422
                // response with {"message":"Order paid"} yields "Payment initialization failed
                // (HTTP 422): Order paid".
                if (!response.isSuccessful) {
                    val errorBody = response.errorBody()?.string()
                    val serverMessage = extractServerMessage(errorBody)
                        ?: errorBody?.takeIf { it.isNotBlank() }
                        ?: "The server returned no error details."

                    initializationError =
                        "Payment initialization failed (HTTP ${response.code()}): $serverMessage"
                    errorMessage = initializationError
                    Log.e(TAG, initializationError!!)
                    return@launch
                }

                val body = response.body()
                if (body == null) {
                    initializationError = "The server returned an empty payment response."
                    errorMessage = initializationError
                    return@launch
                }

                if (!body.success) {
                    initializationError = body.message
                        ?.takeIf { it.isNotBlank() }
                        ?: "The server could not initialize this payment."
                    errorMessage = initializationError
                    return@launch
                }

                val paymentData = body.data
                if (paymentData == null) {
                    initializationError = "The server did not return payment information."
                    errorMessage = initializationError
                    return@launch
                }

                // The URL is trimmed only for this check. initData keeps paymentData exactly as
                // received.
                val authorizationUrl = paymentData.authorization_url?.trim().orEmpty()
                if (authorizationUrl.isBlank()) {
                    initializationError = "Paystack did not return a payment authorization URL."
                    errorMessage = initializationError
                    return@launch
                }

                initData = paymentData
                paymentInitialized = true

                Log.d(TAG, "Payment initialized for order $orderId")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                initializationError =
                    "Unable to initialize payment: ${e.localizedMessage ?: "Network error."}"
                errorMessage = initializationError
                Log.e(TAG, "Payment initialization exception", e)
            } finally {
                // Runs on every exit, including each return@launch and a rethrown cancellation, so
                // the loading flag is always released.
                initializing = false
            }
        }
    }

    /**
     * Verifies an initialized Paystack payment for the current order.
     */
    fun verifyPayment(reference: String? = null) {
        if (isLoading) {
            Log.w(TAG, "Verification ignored: another request is running.")
            return
        }

        val orderId = currentOrderId
        if (orderId == null || orderId <= 0) {
            verificationError = "The order ID is missing. Please reopen checkout."
            errorMessage = verificationError
            return
        }

        // Once a payment is verified, further calls do nothing until resetPaymentState or a new
        // initialization clears the flag.
        if (paymentVerified) {
            Log.d(TAG, "Payment already verified for order $orderId")
            return
        }

        // A reference passed in by the caller wins over the one stored from initialization. Either
        // is trimmed, and a null becomes an empty string, which fails the next check.
        val paymentReference = (reference ?: initData?.payment_reference)
            ?.trim()
            .orEmpty()

        if (paymentReference.isBlank()) {
            verificationError = "The payment reference is missing. Please try initializing payment again."
            errorMessage = verificationError
            Log.w(TAG, "Verification stopped: payment reference missing.")
            return
        }

        viewModelScope.launch {
            verifying = true
            verificationError = null
            errorMessage = null
            // Earlier verification details are cleared, but paymentVerified is not reset here.
            // Only the checks below set it.
            verificationData = null

            try {
                Log.d(TAG, "Verifying payment for order $orderId")

                val response = RetrofitClient.paystackApi.verifyPayment(
                    PaystackVerifyRequest(
                        order_id = orderId,
                        reference = paymentReference
                    )
                )

                if (!response.isSuccessful) {
                    val errorBody = response.errorBody()?.string()
                    val serverMessage = extractServerMessage(errorBody)
                        ?: errorBody?.takeIf { it.isNotBlank() }
                        ?: "The server returned no error details."

                    verificationError =
                        "Payment verification failed (HTTP ${response.code()}): $serverMessage"
                    errorMessage = verificationError
                    Log.e(TAG, verificationError!!)
                    return@launch
                }

                val body = response.body()
                if (body == null) {
                    verificationError = "The server returned an empty verification response."
                    errorMessage = verificationError
                    return@launch
                }

                if (!body.success) {
                    verificationError = body.message
                        ?.takeIf { it.isNotBlank() }
                        ?: "The server could not verify this payment."
                    errorMessage = verificationError
                    return@launch
                }

                val result = body.data
                if (result == null) {
                    verificationError = "The server did not return verification details."
                    errorMessage = verificationError
                    return@launch
                }

                // Stored before the consistency checks, so screens can still show what the server
                // returned even when the checks reject it.
                verificationData = result

                // Rejects a response for any order other than the one captured before launch. For
                // example, expected 12 and received 15 leaves paymentVerified false.
                if (result.order_id != orderId) {
                    paymentVerified = false
                    verificationError =
                        "The payment verification returned a different order. Please contact Mimevo support."
                    errorMessage = verificationError
                    Log.e(
                        TAG,
                        "Order mismatch. Expected=${orderId}, Received=${result.order_id}"
                    )
                    return@launch
                }

                // Both sides are compared after trimming. A stored " ABC " matches a request
                // reference "ABC". A null or blank returned reference always fails.
                if (
                    result.payment_reference?.trim().orEmpty().isBlank() ||
                    result.payment_reference?.trim() != paymentReference
                ) {
                    paymentVerified = false
                    verificationError =
                        "The payment reference could not be confirmed. Please check the payment again."
                    errorMessage = verificationError
                    Log.e(TAG, "Payment reference mismatch for order $orderId")
                    return@launch
                }

                // Matches "success" ignoring case, so "SUCCESS" passes. A null status compares as
                // not equal and is treated as unconfirmed, as is "pending".
                if (!result.payment_status?.trim().equals("success", ignoreCase = true)) {
                    paymentVerified = false
                    verificationError =
                        "Payment has not yet been confirmed by the server. Please check again."
                    errorMessage = verificationError
                    Log.w(TAG, "Payment not confirmed. Status=${result.payment_status}")
                    return@launch
                }

                // Success clears both error fields so an earlier failure message does not linger
                // beside a verified payment.
                paymentVerified = true
                verificationError = null
                errorMessage = null

                Log.d(TAG, "Payment verified successfully for order $orderId")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                verificationError =
                    "Unable to verify payment: ${e.localizedMessage ?: "Network error."}"
                errorMessage = verificationError
                Log.e(TAG, "Payment verification exception", e)
            } finally {
                verifying = false
            }
        }
    }

    /**
     * Records that the Paystack authorization page has been opened.
     */
    fun markPaymentOpened() {
        // Only sets this flag. It does not touch the session, errors or loading flags.
        paymentOpened = true
        Log.d(TAG, "Paystack authorization page opened")
    }

    /**
     * Clears only the error text. Session data, flags and the order id stay as they are, so a
     * retry of verification can reuse them.
     */
    fun clearError() {
        errorMessage = null
        initializationError = null
        verificationError = null
    }

    /**
     * Clears the loading flags directly but does not cancel a running coroutine. A request still
     * in flight can write its results into the fields after this reset.
     */
    fun resetPaymentState() {
        errorMessage = null
        initializationError = null
        verificationError = null

        initData = null
        verificationData = null

        paymentInitialized = false
        paymentOpened = false
        paymentVerified = false
        initializing = false
        verifying = false
        currentOrderId = null

        Log.d(TAG, "Local payment state reset")
    }

    /**
     * Pulls a readable message out of an error body. It tries "message", "error", "detail" and
     * "description" in that order. The first non-blank string wins, while a nested object is
     * returned as JSON text. For example, {"error":{"code":4}} returns {"code":4}, and
     * {"message":5} skips that key.
     */
    private fun extractServerMessage(body: String?): String? {
        // A null or blank body gives null, so the caller's chain goes straight to its fixed text.
        if (body.isNullOrBlank()) return null

        return try {
            val json = JSONObject(body)

            val candidates = listOf("message", "error", "detail", "description")

            for (key in candidates) {
                val value = json.opt(key)
                if (value is String && value.isNotBlank()) return value

                if (value is JSONObject) {
                    return value.toString()
                }
            }

            val errors = json.opt("errors")
            // An "errors" key holding JSON null comes back as JSONObject.NULL, so that case
            // returns the whole body instead of the text "null".
            if (errors != null && errors != JSONObject.NULL) {
                errors.toString()
            } else {
                body
            }
        } catch (_: Exception) {
            body
        }
    }

    /**
     * Only logs. viewModelScope is cancelled by the base class, which stops any request still
     * running.
     */
    override fun onCleared() {
        Log.d(TAG, "PaymentViewModel cleared")
        super.onCleared()
    }

    companion object {
        private const val TAG = "MimevoPaymentVM"
    }
}
