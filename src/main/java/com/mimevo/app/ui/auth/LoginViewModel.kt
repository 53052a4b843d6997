/*
 * Holds the login form's state as Compose-observable properties and runs the sign-in request. The
 * screen edits fields through the update methods, which also clear any shown error, then calls
 * login, which checks the fields locally and sends them through RetrofitClient. On a reported
 * success with a non-blank token, it stores the token and user details and sets loginSuccessful,
 * which stays true until resetLoginSuccess or the next attempt clears it.
 */
package com.mimevo.app.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mimevo.app.model.LoginRequest
import com.mimevo.app.network.RetrofitClient
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    var email by mutableStateOf("")
        private set

    var password by mutableStateOf("")
        private set

    var loading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var loginSuccessful by mutableStateOf(false)
        private set

    fun updateEmail(value: String) {
        email = value
        errorMessage = null
    }

    fun updatePassword(value: String) {
        password = value
        errorMessage = null
    }

    fun login() {
        // Ignores repeat calls while a request is still running.
        if (loading) return

        // Blank checks run before any request, so an email like "  " stops here with a message and
        // nothing is sent.
        if (email.isBlank()) {
            errorMessage = "Please enter your email."
            return
        }

        if (password.isBlank()) {
            errorMessage = "Please enter your password."
            return
        }

        viewModelScope.launch {
            loading = true
            errorMessage = null
            loginSuccessful = false

            try {
                // Only the email is trimmed; the password is sent exactly as typed, so its spaces
                // count.
                val response = RetrofitClient.authApi.login(
                    LoginRequest(
                        email = email.trim(),
                        password = password
                    )
                )

                if (response.success) {
                    val token = response.data?.access_token
                    val user = response.data?.user

                    // A success flag with a missing or blank token is treated as failure: nothing
                    // is saved and loginSuccessful stays false.
                    if (token.isNullOrBlank()) {
                        errorMessage = "Login succeeded, but no access token was returned."
                    } else {
                        RetrofitClient.saveToken(token)
                        RetrofitClient.saveUser(
                            userId = user?.id,
                            name = user?.name,
                            email = user?.email,
                            phone = user?.phone,
                            businessName = user?.businessName,
                            role = user?.role,
                            verificationStatus = user?.verification_status
                        )
                        loginSuccessful = true
                    }
                } else {
                    errorMessage = response.message ?: "Login failed."
                }
            } catch (e: Exception) {
                // Any exception, such as a network failure, shows its own message, or this
                // fallback when the message is null.
                errorMessage = e.message ?: "Unable to connect to Mimevo."
            } finally {
                // Runs on every path, so the guard at the top of login lets a new attempt through.
                loading = false
            }
        }
    }

    fun clearError() {
        errorMessage = null
    }

    fun resetLoginSuccess() {
        loginSuccessful = false
    }
}
