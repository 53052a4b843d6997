/*
 * Covers sign-up, login, logout and the seller's account route through the UI. It checks both the
 * app's own form checks and the messages the server sends back, and after each step reads
 * RetrofitClient's login state.
 */
package com.mimevo.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.mimevo.app.network.RetrofitClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {

    private fun openRegister() {
        clickIcon("Account")
        click("Create account")
        waitForText("Create your account")
    }

    /**
     * The terms checkbox has no text of its own, so it is found as the toggleable node beside its
     * label.
     */
    private fun fillRegisterForm(email: String, confirmation: String) {
        type("Full name", "Chidi Okafor")
        type("Email", email)
        type("Phone", "+2348031112222")
        type("Password", "chidi-pass-1")
        type("Confirm password", confirmation)
        compose.onNode(isToggleable() and hasAnySibling(hasText("I accept the terms and conditions"))).performClick()
    }

    @Test
    fun newBuyerRegistersLogsInAndLogsOut() {
        openRegister()
        fillRegisterForm("chidi@mimevo.test", "chidi-pass-1")
        click("Register")
        // After registering, the app returns to the login form instead of logging in, so the test
        // then logs in by hand.
        waitForText("Welcome back")

        enterLogin("chidi@mimevo.test", "chidi-pass-1")
        waitForText("Discover products")
        assertTrue(RetrofitClient.isLoggedIn())

        clickIcon("Account")
        waitForText("My Account")
        // A buyer's account menu must not offer the seller entry.
        text("Seller Dashboard").assertDoesNotExist()
        click("Logout")
        waitForNoText("My Account")
        assertFalse(RetrofitClient.isLoggedIn())

        clickIcon("Account")
        waitForText("Welcome back")
    }

    @Test
    fun sellerLoginLandsOnTheDashboardAndTheAccountMenuLeadsBack() {
        logIn(SELLER, SELLER_PASSWORD)
        waitForText("View Products")
        text("Seller Dashboard").assertExists()

        click("Back to Store")
        waitForText("Discover products")
        clickIcon("Account")
        click("Seller Dashboard")
        waitForText("View Products")
    }

    @Test
    fun loginChecksBlankFieldsThenShowsTheServersRefusal() {
        clickIcon("Account")
        // Submitting with both fields empty must be refused by the app itself, with the email
        // message first.
        click("Login")
        waitForText("Please enter your email.")

        enterLogin(BUYER, "not-the-password")
        waitForText("Invalid email or password.")
        assertFalse(RetrofitClient.isLoggedIn())
    }

    @Test
    fun registerFormChecksComeBeforeTheServersChecks() {
        openRegister()
        // BUYER's email already has an account on the server, so once the passwords match, the
        // refusal comes from the server.
        fillRegisterForm(BUYER, "something-else")
        click("Register")
        waitForText("The passwords do not match.")

        // Replacement rather than typing, so the old confirmation is overwritten instead of
        // appended to.
        compose.onNode(hasText("Confirm password") and hasSetTextAction()).performTextReplacement("chidi-pass-1")
        click("Register")
        waitForText("An account with this email already exists.")
        // The refused request leaves the user on the form.
        text("Create your account").assertExists()
    }
}
