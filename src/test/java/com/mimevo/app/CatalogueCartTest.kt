/*
 * Exercises the catalogue search and the cart: adding, raising a quantity, removing, the refusal
 * for a logged-out user and the stock limit the server enforces.
 */
package com.mimevo.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class CatalogueCartTest : AppTest() {

    /** The start: the catalogue shows the stand-in's products; its text is printed for the reader. */
    @Test
    fun startShowsTheCatalogueAndSearchNarrowsIt() {
        waitForText("Ofada Rice 5kg")
        waitForText("Sweet Pineapples")
        println("=== Mimevo catalogue ===\n" + screenText())

        // The search field is the only editable node on this screen. "pine" matches one of the
        // four products, so the header count drops from 4 to 1.
        compose.onNode(hasSetTextAction()).performTextInput("pine")
        waitForNoText("Ofada Rice 5kg")
        text("Sweet Pineapples").assertExists()
        text("1 products to explore").assertExists()

        clickIcon("Clear search")
        waitForText("Ofada Rice 5kg")
        text("4 products to explore").assertExists()
    }

    @Test
    fun buyerAddsTwoProductsAndChangesTheCart() {
        logIn(BUYER, BUYER_PASSWORD)
        waitForText("Discover products")

        click("Ofada Rice 5kg")
        addToCart()
        waitForText("Ofada Rice 5kg added to cart.")
        click("← Back")
        click("Sweet Pineapples")
        addToCart()
        click("← Back")

        clickIcon("Cart")
        // The awaited totals fix the prices. One more of the first row raises 10,000 to 18,500, so
        // that row costs 8,500 and the other 1,500, which is all that remains once the first row
        // is removed.
        waitForText("NGN 10,000.00")
        compose.onAllNodesWithText("Ofada Rice 5kg").assertCountEquals(1)
        text("Sweet Pineapples").assertExists()

        compose.onAllNodesWithText("+")[0].performClickScrolled()
        waitForText("NGN 18,500.00")
        text("2").assertExists()

        compose.onAllNodesWithText("Remove")[0].performClickScrolled()
        waitForText("Ofada Rice 5kg removed from cart.")
        compose.onAllNodesWithText("Ofada Rice 5kg").assertCountEquals(0)
        waitForText("NGN 1,500.00")
    }

    @Test
    fun loggedOutAddToCartShowsTheServersRefusal() {
        click("Abuja Yam Tubers")
        click("Add to Cart")
        waitForText("HTTP 401")
        text("Authentication required. Please log in.").assertExists()
    }

    @Test
    fun cartRefusesMoreThanTheStock() {
        logIn(BUYER, BUYER_PASSWORD)
        waitForText("Discover products")
        click("Abuja Yam Tubers")
        // Five adds take the full stock; the sixth must be refused with the server's message.
        repeat(5) { addToCart() }
        addToCart()
        waitForText("Only 5 units of Abuja Yam Tubers are available.")
    }

    private fun addToCart() {
        // Waiting for "Adding..." to disappear keeps the next click from landing while the button
        // is busy.
        click("Add to Cart")
        waitForNoText("Adding...")
    }
}
