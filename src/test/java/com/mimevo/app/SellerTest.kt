/*
 * Drives the seller's side: the dashboard, the seller's product list, editing a price, and adding
 * a new product with an image. Some checks go beyond the screen. The edited price must also reach
 * the catalogue. The added product is read back from the server's product API, with its category
 * and the exact image bytes.
 */
package com.mimevo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.net.URL
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SellerTest : AppTest() {

    private fun openMyProducts() {
        logIn(SELLER, SELLER_PASSWORD)
        click("View Products")
        waitForText("Sweet Pineapples")
    }

    /** Waits for [name] in the seller's product list, scrolling the list to it. */
    private fun listed(name: String) {
        // The list is lazy, so an item far down is not composed until scrolled to, and text()
        // alone would not find it. Waiting for a scrollable node first keeps performScrollToNode
        // from failing before the list exists.
        waitForText("My Products")
        compose.waitUntil(15_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(name))
        text(name).assertExists()
    }

    /**
     * Replaces rather than appends, since edit fields open prefilled with the product's current
     * values.
     */
    private fun replace(label: String, value: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).scrolled().performTextReplacement(value)

    @Test
    fun sellerLogsInToTheDashboardAndViewsTheirProducts() {
        logIn(SELLER, SELLER_PASSWORD)
        waitForText("Welcome back, Ada Farms.")
        click("View Products")
        // Each name is scrolled to in turn, so the check holds however many rows fit on screen.
        listOf("Ofada Rice 5kg", "Fresh Tomatoes Basket", "Sweet Pineapples", "Abuja Yam Tubers").forEach(::listed)
        text("₦8,500.00").assertExists()
        text("Quantity: 25 bag").assertExists()
    }

    @Test
    fun editedPriceShowsInTheListAndInTheCatalogue() {
        openMyProducts()
        click("Sweet Pineapples")
        waitForText("Ripe Edo pineapples")
        text("₦1,500.00").assertExists()
        click("Edit Product")
        waitForText("Update your Mimevo product details")

        // Changes 1500 to 1750. The list, and then the catalogue after leaving the dashboard, must
        // show ₦1,750.00 and no longer the old price.
        replace("Price (NGN)", "1750")
        click("Save Changes")
        listed("Sweet Pineapples")
        waitForText("₦1,750.00")
        text("₦1,500.00").assertDoesNotExist()

        click("Back")
        click("Back to Store")
        waitForText("Discover products")
        waitForText("₦1,750.00")
    }

    @Test
    fun editChecksThePriceThenShowsTheServersRefusal() {
        openMyProducts()
        click("Fresh Tomatoes Basket")
        click("Edit Product")
        // "twelve" is not a number, so the app refuses it itself. "0" parses and is sent to the
        // server, whose refusal then shows on the still-open edit screen.
        replace("Price (NGN)", "twelve")
        click("Save Changes")
        waitForText("Enter a valid product price.")

        replace("Price (NGN)", "0")
        click("Save Changes")
        waitForText("Price must be a number greater than zero.")
        text("Update your Mimevo product details").assertExists()
    }

    @Test
    fun addProductChecksTheFormThenUploadsThePickedImage() {
        logIn(SELLER, SELLER_PASSWORD)
        click("Add Product")
        waitForText("Select Category")
        // Two nodes read "Add Product" on this screen; index 1 is the submit button, which is
        // scrolled to before the click.
        val submit = { compose.onAllNodesWithText("Add Product")[1].performClickScrolled() }
        // On an empty form, the first check to fail is the name.
        submit()
        waitForText("Product name is required.")

        type("Product Name", "Green Plantains")
        type("Description", "Firm green plantains, sold per bunch.")
        type("Price (₦)", "2200")
        type("Quantity", "12")
        type("Unit", "bunch")
        click("Select Category")
        // Waits for all four options, so the click lands on the open menu.
        listOf("Grains", "Vegetables", "Fruits", "Tubers").forEach { waitForText(it) }
        click("Fruits")
        // The placeholder disappears once a category is chosen.
        waitForNoText("Select Category")
        submit()
        waitForText("At least one product image is required.")

        // These bytes are served for the picked image and later compared with what the server
        // stores.
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGOw6dEAIgYIBQAangPBoztTfgAAAABJRU5ErkJggg=="
        )
        val image = Uri.parse("content://com.mimevo.test.images/plantains.png")
        val readOn = AtomicReference<Thread>()
        // The supplier records which thread opens the stream, so the test can tell where the image
        // was read.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(image) {
            readOn.set(Thread.currentThread())
            ByteArrayInputStream(png)
        }
        click("Select Product Images")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Feeds the picker's result back as if the user had chosen the content URI.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
        waitForText("1 Image Selected")

        submit()
        listed("Green Plantains")
        text("₦2,200.00").assertExists()
        // The image must have been read on a thread other than the main looper's.
        assertNotSame("the picked image is read on the main thread", Looper.getMainLooper().thread, readOn.get())

        val products = JSONObject(URL("http://127.0.0.1:$port/api/products").readText())
            .getJSONObject("data").getJSONArray("products")
        // single fails unless exactly one product has this name, so a duplicate upload also fails
        // the test.
        val added = (0 until products.length()).map(products::getJSONObject).single { it.getString("name") == "Green Plantains" }
        assertEquals("Fruits", added.getJSONObject("category_info").getString("name"))
        // Downloading public_image_url must return exactly the bytes that were picked.
        assertArrayEquals(png, URL(added.getString("public_image_url")).readBytes())
    }
}
