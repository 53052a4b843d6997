/*
 * Collects delivery details in Compose-observable state, checks them, and sends one checkout
 * request on the ViewModel's coroutine scope. createCheckout clears the previous outcome,
 * validates the trimmed fields, sets loading, and posts the request with an idempotency key. It
 * then cuts the raw reply down to its JSON object, parses it by hand into CheckoutData, and
 * reports the result through checkoutSuccessful, checkoutData and errorMessage. While loading is
 * true, further calls are ignored, and the UI calls resetSuccess and clearError to acknowledge an
 * outcome.
 */
package com.mimevo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mimevo.app.network.CheckoutData
import com.mimevo.app.network.CheckoutItem
import com.mimevo.app.network.CheckoutRequest
import com.mimevo.app.network.RetrofitClient
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

class CheckoutViewModel : ViewModel() {
    /**
     * Form fields the UI writes to directly; they are read only when createCheckout runs.
     */
    var deliveryName by mutableStateOf("")
    var deliveryPhone by mutableStateOf("")
    var deliveryAddress by mutableStateOf("")
    var deliveryCity by mutableStateOf("")
    var deliveryState by mutableStateOf("")
    var deliveryNote by mutableStateOf("")

    /**
     * True from after validation until the request coroutine ends, on every exit path.
     */
    var loading by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)

    var checkoutSuccessful by mutableStateOf(false)
    /**
     * Can hold parsed data even when checkoutSuccessful is false, for example when the order ID is
     * missing.
     */
    var checkoutData by mutableStateOf<CheckoutData?>(null)

    // Kept until the server answers, so a retry after a lost reply replays the same order.
    private var pendingIdempotencyKey: String? = null

    fun createCheckout() {
        // Drops taps while a request is in flight, so only one request runs at a time.
        if (loading) return

        // Clears the last outcome before validating, so a validation error never sits beside an
        // earlier success.
        errorMessage = null
        checkoutSuccessful = false
        checkoutData = null

        // Trimming makes a whitespace-only field count as empty; the note is optional and may be
        // sent as an empty string.
        val name = deliveryName.trim()
        val phone = deliveryPhone.trim()
        val address = deliveryAddress.trim()
        val city = deliveryCity.trim()
        val state = deliveryState.trim()
        val note = deliveryNote.trim()

        // Checks run in form order and stop at the first gap, so only one message shows at a time.
        if (name.isEmpty()) {
            errorMessage = "Please enter your full name."
            return
        }
        if (phone.isEmpty()) {
            errorMessage = "Please enter your phone number."
            return
        }
        if (address.isEmpty()) {
            errorMessage = "Please enter your delivery address."
            return
        }
        if (city.isEmpty()) {
            errorMessage = "Please enter your city."
            return
        }
        if (state.isEmpty()) {
            errorMessage = "Please enter your state."
            return
        }

        // Set only after validation passes, so a rejected form never shows a spinner.
        loading = true

        // Reuses the pending key if an earlier attempt never got a readable reply; otherwise it
        // makes a new random one.
        val idempotencyKey = pendingIdempotencyKey ?: "ANDROID-${UUID.randomUUID()}"
        pendingIdempotencyKey = idempotencyKey

        viewModelScope.launch {
            try {
                val response = RetrofitClient.checkoutApi.createCheckout(
                    CheckoutRequest(
                        delivery_name = name,
                        delivery_phone = phone,
                        delivery_address = address,
                        delivery_city = city,
                        delivery_state = state,
                        delivery_note = note,
                        currency = "NGN",
                        idempotency_key = idempotencyKey
                    )
                )

                // Strips surrounding whitespace and a leading byte-order mark, then trims again in
                // case whitespace followed the mark.
                val rawText = response.string()
                    .trim().removePrefix("\uFEFF").trim()
                // Any readable body counts as an answer, even an error one, so the next attempt
                // gets a fresh key. If the call or body read throws, the key stays for the retry.
                pendingIdempotencyKey = null

                if (rawText.isEmpty()) {
                    errorMessage = "Checkout server returned an empty response."
                    return@launch
                }

                // The body may carry extra text around the JSON object; keep only the outermost braces.
                val jsonStart = rawText.indexOf("{")
                val jsonEnd = rawText.lastIndexOf("}")

                // Example: "ok" has no brace, and "} x {" has its last closing brace before the
                // first opening one; both are rejected here.
                if (jsonStart < 0 || jsonEnd <= jsonStart) {
                    errorMessage = "Mimevo returned an unexpected checkout response. Please try again."
                    return@launch
                }

                // Example: "notice {\"success\":true} end" becomes "{\"success\":true}".
                val cleanJsonText = rawText
                    .substring(jsonStart, jsonEnd + 1)
                    .trim()

                // A brace-bounded string that still is not valid JSON ends here instead of
                // reaching the outer catch.
                val root = try {
                    JSONObject(cleanJsonText)
                } catch (e: Exception) {
                    errorMessage = "Mimevo returned an invalid checkout response. Please try again."
                    return@launch
                }

                // A missing or non-boolean success field is treated as failure.
                val success = root.optBoolean("success", false)

                if (!success) {
                    val message = root.optString("message", "")
                    val error = root.optJSONObject("error")
                    // A nested error.message wins over the top-level message; if either is absent
                    // or blank, the generic text below is used.
                    val errorMessageText = error?.optString("message", message) ?: message

                    errorMessage = errorMessageText.ifBlank {
                        "Checkout was not successful."
                    }

                    return@launch
                }

                val dataObject = root.optJSONObject("data")

                if (dataObject == null) {
                    errorMessage = "Checkout was created, but order information was not returned."
                    return@launch
                }

                val itemsList = mutableListOf<CheckoutItem>()
                val itemsArray = dataObject.optJSONArray("items")

                if (itemsArray != null) {
                    // Entries that are not JSON objects are skipped, so items can be shorter than
                    // the server array.
                    for (i in 0 until itemsArray.length()) {
                        val itemObject = itemsArray.optJSONObject(i)

                        if (itemObject != null) {
                            itemsList.add(
                                CheckoutItem(
                                    product_id = if (itemObject.has("product_id") && !itemObject.isNull("product_id")) {
                                        itemObject.optInt("product_id")
                                    } else {
                                        null
                                    },
                                    quantity = if (itemObject.has("quantity") && !itemObject.isNull("quantity")) {
                                        itemObject.optInt("quantity")
                                    } else {
                                        null
                                    },
                                    price = if (itemObject.has("price") && !itemObject.isNull("price")) {
                                        itemObject.optDouble("price")
                                    } else {
                                        null
                                    },
                                    total = if (itemObject.has("total") && !itemObject.isNull("total")) {
                                        itemObject.optDouble("total")
                                    } else {
                                        null
                                    }
                                )
                            )
                        }
                    }
                }

                // Every field follows the same absent-or-null-to-null rule as the items above.
                val parsedData = CheckoutData(
                    order_id = if (dataObject.has("order_id") && !dataObject.isNull("order_id")) {
                        dataObject.optInt("order_id")
                    } else {
                        null
                    },
                    reference = if (dataObject.has("reference") && !dataObject.isNull("reference")) {
                        dataObject.optString("reference")
                    } else {
                        null
                    },
                    payment_reference = if (
                        dataObject.has("payment_reference") &&
                        !dataObject.isNull("payment_reference")
                    ) {
                        dataObject.optString("payment_reference")
                    } else {
                        null
                    },
                    subtotal = if (dataObject.has("subtotal") && !dataObject.isNull("subtotal")) {
                        dataObject.optDouble("subtotal")
                    } else {
                        null
                    },
                    delivery_fee = if (
                        dataObject.has("delivery_fee") &&
                        !dataObject.isNull("delivery_fee")
                    ) {
                        dataObject.optDouble("delivery_fee")
                    } else {
                        null
                    },
                    total = if (dataObject.has("total") && !dataObject.isNull("total")) {
                        dataObject.optDouble("total")
                    } else {
                        null
                    },
                    currency = if (dataObject.has("currency") && !dataObject.isNull("currency")) {
                        dataObject.optString("currency")
                    } else {
                        null
                    },
                    payment_amount = if (
                        dataObject.has("payment_amount") &&
                        !dataObject.isNull("payment_amount")
                    ) {
                        // Read as a Long, unlike the other amounts, which are Doubles.
                        dataObject.optLong("payment_amount")
                    } else {
                        null
                    },
                    payment_amount_naira = if (
                        dataObject.has("payment_amount_naira") &&
                        !dataObject.isNull("payment_amount_naira")
                    ) {
                        dataObject.optDouble("payment_amount_naira")
                    } else {
                        null
                    },
                    status = if (dataObject.has("status") && !dataObject.isNull("status")) {
                        dataObject.optString("status")
                    } else {
                        null
                    },
                    payment_init_url = if (
                        dataObject.has("payment_init_url") &&
                        !dataObject.isNull("payment_init_url")
                    ) {
                        dataObject.optString("payment_init_url")
                    } else {
                        null
                    },
                    items = itemsList,
                    idempotent_replay = if (
                        dataObject.has("idempotent_replay") &&
                        !dataObject.isNull("idempotent_replay")
                    ) {
                        dataObject.optBoolean("idempotent_replay")
                    } else {
                        null
                    }
                )

                // Published before the order ID checks, so the UI can show returned details even
                // if the checkout is then reported as failed.
                checkoutData = parsedData

                // A missing ID, or one that was not numeric and so read as 0, leaves
                // checkoutSuccessful false.
                if (parsedData.order_id == null) {
                    errorMessage = "Checkout was created, but the order ID was not returned."
                    return@launch
                }

                if (parsedData.order_id <= 0) {
                    errorMessage = "Checkout was created, but the order ID was not returned."
                    return@launch
                }

                // Success requires a true success flag, a data object and an order ID above zero.
                checkoutSuccessful = true
                errorMessage = null

            } catch (e: Exception) {
                // Network and parsing exceptions land here; the exception's own text is shown
                // unless it is null or blank.
                errorMessage = e.message?.takeIf { it.isNotBlank() }
                    ?: "Unable to connect to Mimevo. Please check your internet connection."
            } finally {
                // Runs after every return@launch as well, so loading can never stay stuck at true.
                loading = false
            }
        }
    }

    /**
     * Clears only the flag; checkoutData and the pending key are left unchanged.
     */
    fun resetSuccess() {
        checkoutSuccessful = false
    }

    /**
     * Only hides the message; it does not retry or reset any other state.
     */
    fun clearError() {
        errorMessage = null
    }
}
