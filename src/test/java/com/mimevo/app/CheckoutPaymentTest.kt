/*
 * Takes a buyer through checkout and payment. The app sends the user to the hosted payment page by
 * intent, the test pays through the server's own endpoint, and returning to the app makes it check
 * the payment. Each test starts with a new server, so order numbers restart at MMV-000001.
 */
package com.mimevo.app

import android.content.Intent
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CheckoutPaymentTest : AppTest() {

    /**
     * Puts one product in the cart and opens the checkout form, finishing once the form's submit
     * button shows.
     */
    private fun checkOut(product: String) {
        click(product)
        click("Add to Cart")
        waitForNoText("Adding...")
        click("← Back")
        clickIcon("Cart")
        click("Proceed to Checkout")
        waitForText("Continue to Payment")
    }

    /** Opens Paystack's page, as the app does, and returns its access code. */
    private fun openPaystack(): String {
        click("Open Secure Paystack Checkout")
        // Robolectric records the started activity instead of opening a browser, so the test can
        // read the URL the app built; its last path segment is the access code.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data?.scheme)
        assertEquals("checkout.paystack.com", intent.data?.host)
        return intent.data!!.lastPathSegment!!
    }

    private fun returnToTheApp() {
        // Stepping through STARTED to RESUMED replays a return from the browser, which fires the
        // app's resume-time payment check.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun payOnPaystack(accessCode: String) {
        // Marks the payment for this access code as paid on the server, as if the user had paid in
        // the browser.
        post("paystack/pay", JSONObject().put("access_code", accessCode))
    }

    @Test
    fun buyerChecksOutPaysAndVerifies() {
        logIn(BUYER, BUYER_PASSWORD)
        checkOut("Ofada Rice 5kg")
        type("Full Name", "Bayo Buyer")
        type("Phone Number", "+2348030000002")
        type("Delivery Address", "12 Marina Road")
        type("City", "Lagos")
        click("Continue to Payment")
        // Every field except State is filled, so the app must stop at the missing state.
        waitForText("Please enter your state.")
        type("State", "Lagos")
        click("Continue to Payment")

        waitForText("Secure Payment")
        waitForText("NGN 10,000.00")
        val accessCode = openPaystack()

        returnToTheApp()
        // Returning before paying must show the unconfirmed status, not success.
        waitForText("Payment has not yet been confirmed by the server.")
        text("Payment status: not yet confirmed").assertExists()

        payOnPaystack(accessCode)
        click("Check Payment Again")
        waitForText("Payment Successful!")
        text("Order ID: MMV-000001").assertExists()
        text("₦10,000.00").assertExists()
        text("Order status: paid").assertExists()

        click("Continue Shopping")
        waitForText("Discover products")
        clickIcon("Cart")
        waitForText("Your cart is empty")
    }

    @Test
    fun aSecondOrderGoesThroughItsOwnPayment() {
        logIn(BUYER, BUYER_PASSWORD)
        checkOut("Sweet Pineapples")
        type("Full Name", "Bayo Buyer")
        type("Phone Number", "+2348030000002")
        type("Delivery Address", "12 Marina Road")
        type("City", "Lagos")
        type("State", "Lagos")
        click("Continue to Payment")
        payOnPaystack(openPaystack())
        returnToTheApp()
        // There is no Check Payment Again here: the resume alone must confirm the payment.
        waitForText("Order ID: MMV-000001")
        click("Continue Shopping")

        checkOut("Abuja Yam Tubers")
        // The delivery details are not typed again, because the form still holds them from the
        // first order.
        click("Continue to Payment")
        waitForText("MMV-000002")
        waitForText("NGN 5,000.00")
        // The first order's success screen must not carry over to the second.
        text("Payment Successful!").assertDoesNotExist()

        payOnPaystack(openPaystack())
        returnToTheApp()
        waitForText("Order ID: MMV-000002")
        text("₦5,000.00").assertExists()
    }
}
