/*
 * Renders the sign-in form and routes its input and actions through the view model. Email and
 * password are held in local Compose state, and each keystroke is also pushed to the view model.
 * The view model supplies the error text, loading flag and success flag that drive the rest of the
 * screen. When login succeeds, the screen calls the success callback once and then clears the
 * flag.
 */
package com.mimevo.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Dark = Color(0xFF07110B)
private val Green = Color(0xFF16A34A)
private val White = Color.White
private val Gray = Color(0xFF9CA3AF)
private val Red = Color(0xFFEF4444)

@Composable
fun LoginScreen(viewModel: LoginViewModel, onLoginSuccess: () -> Unit, onRegister: () -> Unit) {
    // The remember block reads the view model only on first composition, so later changes to
    // viewModel.email do not overwrite what the user is typing; the field's onValueChange keeps
    // both copies in step.
    var email by remember { mutableStateOf(viewModel.email) }
    var password by remember { mutableStateOf(viewModel.password) }
    // The effect restarts on each change of loginSuccessful. Resetting the flag after navigating
    // makes the next run see false and do nothing, so onLoginSuccess fires once per success.
    LaunchedEffect(key1 = viewModel.loginSuccessful) {
        if (viewModel.loginSuccessful) {
            onLoginSuccess()
            viewModel.resetLoginSuccess()
        }
    }
    Column(Modifier.fillMaxSize().background(Dark).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Mimevo", color = Green, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Welcome back", color = White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Sign in to continue shopping", color = Gray, fontSize = 15.sp)
        Spacer(Modifier.height(30.dp))
        OutlinedTextField(email, { email = it; viewModel.updateEmail(it) }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(password, { password = it; viewModel.updatePassword(it) }, Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        // The spacer sits inside the let, so when errorMessage is null no gap is left above the
        // button.
        viewModel.errorMessage?.let { message ->
            Spacer(Modifier.height(12.dp))
            Text(message, color = Red, fontSize = 14.sp)
        }
        Spacer(Modifier.height(22.dp))
        // Disabling the button while loading blocks a second login() call, and the spinner
        // replaces the label for that time.
        Button({ viewModel.login() }, Modifier.fillMaxWidth().height(54.dp), enabled = !viewModel.loading, colors = ButtonDefaults.buttonColors(containerColor = Green)) {
            if (viewModel.loading) CircularProgressIndicator(color = White, strokeWidth = 2.dp)
            else Text("Login", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        TextButton(onRegister) { Text("Create account", color = Green) }
    }
}
