/*
 * Holds the registration form's fields and request results as Compose-observable state, which the
 * screen reads freely but changes only through the update functions, each of which also clears the
 * shown error. register() checks the fields locally and stops at the first failure with a message.
 * Only when every check passes does it send one request through RetrofitClient.authApi inside
 * viewModelScope. The outcome lands either in successMessage with registrationSuccessful set, or
 * in errorMessage, and resetSuccess and clearError let the screen drop those results.
 */
package com.mimevo.app.ui.auth

import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mimevo.app.model.RegisterRequest
import com.mimevo.app.network.RetrofitClient
import kotlinx.coroutines.launch

class RegisterViewModel : ViewModel() {

    var name by mutableStateOf("")
        private set

    var email by mutableStateOf("")
        private set

    var phone by mutableStateOf("")
        private set

    var password by mutableStateOf("")
        private set

    var confirmPassword by mutableStateOf("")
        private set

    /**
     * Starts as "buyer" and is sent unchanged; updateRole accepts any string.
     */
    var role by mutableStateOf("buyer")
        private set

    var termsAccepted by mutableStateOf(false)
        private set

    var loading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var registrationSuccessful by mutableStateOf(false)
        private set

    var successMessage by mutableStateOf<String?>(null)
        private set

    fun updateName(value: String) {
        name = value
        errorMessage = null
    }

    fun updateEmail(value: String) {
        email = value
        errorMessage = null
    }

    fun updatePhone(value: String) {
        phone = value
        errorMessage = null
    }

    fun updatePassword(value: String) {
        password = value
        errorMessage = null
    }

    fun updateConfirmPassword(value: String) {
        confirmPassword = value
        errorMessage = null
    }

    fun updateRole(value: String) {
        role = value
        errorMessage = null
    }

    fun updateTerms(value: Boolean) {
        termsAccepted = value
        errorMessage = null
    }

    fun register() {
        // While a request is in flight, further calls do nothing, so repeated taps cannot send
        // duplicates.
        if (loading) return

        // Checks run in this order and only the first failure's message is kept; for example a
        // name of " A " trims to length 1 and fails here before the email is looked at.
        if (name.trim().length < 2) {
            errorMessage = "Please enter your full name."
            return
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            errorMessage = "Please enter a valid email address."
            return
        }

        if (phone.isBlank()) {
            errorMessage = "Please enter your phone number."
            return
        }

        // The password is never trimmed, so spaces count toward the 8 characters and must match
        // confirmPassword exactly.
        if (password.length < 8) {
            errorMessage = "Your password must contain at least 8 characters."
            return
        }

        if (password != confirmPassword) {
            errorMessage = "The passwords do not match."
            return
        }

        if (!termsAccepted) {
            errorMessage = "Please accept the Tradewell terms and conditions."
            return
        }

        viewModelScope.launch {
            loading = true
            errorMessage = null
            successMessage = null
            registrationSuccessful = false

            try {
                // The email is lowercased only here, after validation has matched just its trimmed
                // form.
                val response = RetrofitClient.authApi.register(
                    RegisterRequest(
                        name = name.trim(),
                        email = email.trim().lowercase(),
                        phone = phone.trim(),
                        password = password,
                        confirm_password = confirmPassword,
                        role = role,
                        terms = termsAccepted
                    )
                )

                if (response.success) {
                    // Prefers the top-level message, then the nested data message, then a fixed
                    // default.
                    successMessage = response.message
                        ?: response.data?.message
                        ?: "Your Tradewell account has been created successfully."
                    registrationSuccessful = true
                } else {
                    errorMessage = response.message
                        ?: response.data?.message
                        ?: "Registration failed."
                }
            } catch (e: Exception) {
                // Any exception, network failures included, shows its own message text, with fixed
                // text only when that is null.
                errorMessage = e.message ?: "Unable to connect to Tradewell."
            } finally {
                // Runs on success, failure and exception alike, so register() is usable again
                // afterwards.
                loading = false
            }
        }
    }

    /**
     * Leaves the form fields untouched and clears only the success state.
     */
    fun resetSuccess() {
        registrationSuccessful = false
        successMessage = null
    }

    fun clearError() {
        errorMessage = null
    }
}
