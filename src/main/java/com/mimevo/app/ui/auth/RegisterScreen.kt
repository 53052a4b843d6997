/*
 * Renders the sign-up form as a stateless view over RegisterViewModel. Every field, the role chips
 * and the terms box show the view model's values, and each edit goes back through its update
 * methods, so the view model owns all form state. The Register button calls viewModel.register().
 * The screen only reacts to the loading, errorMessage and registrationSuccessful values the view
 * model exposes. Navigation away happens once, through the success effect, which clears the flag
 * after calling back.
 */
package com.mimevo.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Private, so these short colour names stay local to this file and do not clash with same-named
 * values in other packages.
 */
private val Dark = Color(0xFF07110B)
private val Green = Color(0xFF16A34A)
private val White = Color.White
private val Gray = Color(0xFF9CA3AF)
private val Red = Color(0xFFEF4444)

@Composable
fun RegisterScreen(viewModel: RegisterViewModel, onRegisterSuccess: () -> Unit, onBackToLogin: () -> Unit) {
    // The effect is keyed on the success flag, so it restarts whenever the flag flips but acts
    // only on true. It calls onRegisterSuccess and then resetSuccess, so a later recomposition or
    // a return to this screen does not navigate a second time.
    LaunchedEffect(key1 = viewModel.registrationSuccessful) {
        if (viewModel.registrationSuccessful) {
            onRegisterSuccess()
            viewModel.resetSuccess()
        }
    }
    // verticalScroll comes before padding, so the 24.dp inset scrolls with the content and the
    // whole form stays reachable on short screens or with the keyboard open.
    Column(Modifier.fillMaxSize().background(Dark).verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Mimevo", color = Green, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Create your account", color = White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Buy or sell on Mimevo", color = Gray, fontSize = 15.sp)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(viewModel.name, { viewModel.updateName(it) }, Modifier.fillMaxWidth(), label = { Text("Full name") }, singleLine = true)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(viewModel.email, { viewModel.updateEmail(it) }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(viewModel.phone, { viewModel.updatePhone(it) }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true)
        Spacer(Modifier.height(10.dp))
        // PasswordVisualTransformation only masks what is drawn; updatePassword still receives the
        // plain text.
        OutlinedTextField(viewModel.password, { viewModel.updatePassword(it) }, Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(viewModel.confirmPassword, { viewModel.updateConfirmPassword(it) }, Modifier.fillMaxWidth(), label = { Text("Confirm password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("I want to", color = Gray, fontSize = 14.sp)
            Spacer(Modifier.width(12.dp))
            // The two chips act as a single choice. Each is selected only while role equals its
            // string exactly (case-sensitive), and tapping one sets that string.
            FilterChip(viewModel.role == "buyer", { viewModel.updateRole("buyer") }, label = { Text("Buy") })
            Spacer(Modifier.width(8.dp))
            FilterChip(viewModel.role == "seller", { viewModel.updateRole("seller") }, label = { Text("Sell") })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(viewModel.termsAccepted, { viewModel.updateTerms(it) })
            Text("I accept the terms and conditions", color = White, fontSize = 14.sp)
        }
        // While errorMessage is null nothing is laid out here, not even the spacer, so the button
        // does not shift down until there is an error.
        viewModel.errorMessage?.let { message ->
            Spacer(Modifier.height(12.dp))
            Text(message, color = Red, fontSize = 14.sp)
        }
        Spacer(Modifier.height(22.dp))
        // The button is disabled while loading, so repeated taps cannot start a second register()
        // call from it. The label swaps for a spinner in the same slot, keeping the fixed 54.dp
        // height.
        Button({ viewModel.register() }, Modifier.fillMaxWidth().height(54.dp), enabled = !viewModel.loading, colors = ButtonDefaults.buttonColors(containerColor = Green)) {
            if (viewModel.loading) CircularProgressIndicator(color = White, strokeWidth = 2.dp)
            else Text("Register", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // The callback is passed straight through; going back does not touch view model state.
        TextButton(onBackToLogin) { Text("Already have an account? Login", color = Green) }
    }
}
