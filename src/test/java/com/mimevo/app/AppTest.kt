/*
 * Base class for the app's Robolectric UI tests. Each test gets a new local marketplace API
 * process on a port fixed for the JVM, and MainActivity is then launched against it; the rule
 * chain sets this order. The helpers wrap Compose test calls so that each action first waits for
 * its target, scrolls it into view where possible, and fails with a dump of the screen's text
 * rather than a bare timeout. Subclasses drive the app by visible text and content descriptions,
 * and call post() to change server state directly.
 */
package com.mimevo.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Runs MainActivity under Robolectric against a fresh stubs/marketplace_api.py for every test.
 * The stand-in's port is chosen once per JVM, since RetrofitClient reads mimevo.api.url once.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
abstract class AppTest {

    /**
     * Starts the server process before each test and stops it after, so no state held in that
     * process carries over between tests.
     */
    private val standIn = object : ExternalResource() {
        lateinit var process: Process

        override fun before() {
            // Merging stderr into stdout lets the single reader below also see any startup error.
            process = ProcessBuilder("python3", "stubs/marketplace_api.py", "--port", port.toString())
                .redirectErrorStream(true).start()
            // Blocks until the first output line arrives. That line must contain "listening", or
            // the test fails showing what was printed. If the process exits silently, the line is
            // empty and the check fails too.
            val ready = process.inputStream.bufferedReader().readLine().orEmpty()
            check("listening" in ready) { "stand-in did not start: $ready" }
            // Drains the rest of the output on a background thread, so the child process never
            // stalls on a full pipe.
            Thread { process.inputStream.copyTo(OutputStream.nullOutputStream()) }.start()
        }

        override fun after() {
            // waitFor ensures the old process has exited before the next test starts a new one on
            // the same port.
            process.destroy()
            process.waitFor()
        }
    }

    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule wraps the compose rule, so the server is up before the activity launches and
     * stays up until the activity is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Substring match, so a short phrase also finds a longer label that contains it.
     */
    fun waitForText(text: String, timeout: Long = 15_000) = waitOn("\"$text\" to show", timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForNoText(text: String, timeout: Long = 15_000) = waitOn("\"$text\" to go", timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Turns a timeout into an AssertionError carrying the current screen text, so a failure log
     * shows what was on screen, not only what was awaited.
     */
    private fun waitOn(what: String, timeout: Long, condition: () -> Boolean) {
        try {
            compose.waitUntil(timeout, condition)
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("waited for $what; the screen shows:\n${screenText()}", e)
        }
    }

    fun text(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true)

    /**
     * Waits for a substring match, but then clicks the first node whose text equals the given text
     * exactly. The text must therefore appear as a whole label; with several exact matches, the
     * first in tree order is used.
     */
    fun click(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performClickScrolled()
    }

    /**
     * Unlike click, this needs exactly one node with the description when it clicks, and it then
     * waits for the UI to settle.
     */
    fun clickIcon(description: String) {
        compose.waitUntil(15_000) {
            compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    /** Scrolls the node into view where it sits in a scrolling container. */
    fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    /**
     * waitForIdle lets the click's recomposition and any resulting navigation finish before the
     * next step inspects the screen.
     */
    fun SemanticsNodeInteraction.performClickScrolled() {
        scrolled().performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        // hasSetTextAction narrows the match to the editable field itself, leaving out plain text
        // that repeats the label. performTextInput adds to existing content, so prefilled fields
        // need replacement instead.
        compose.onNode(hasText(label).and(hasSetTextAction())).scrolled().performTextInput(value)
    }

    /** The text that the screen shows now, one node a line. */
    fun screenText(): String = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        .flatMap { root -> generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
        .joinToString("\n")

    /**
     * Expects the Account icon to open the login form, which holds only while logged out.
     */
    fun logIn(email: String, password: String) {
        clickIcon("Account")
        waitForText("Welcome back")
        enterLogin(email, password)
    }

    fun enterLogin(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        click("Login")
    }

    /** A call to the stand-in outside the app, as a customer's browser or a test makes it. */
    fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        // Uses the same port as the app, so the test and the app see the same server state.
        val connection = URL("http://127.0.0.1:$port/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Statuses of 400 and above are read from errorStream, so refusals still come back as
        // parsed JSON; a body that is not JSON throws.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    companion object {
        const val BUYER = "buyer@mimevo.test"
        const val BUYER_PASSWORD = "buyer123"
        const val SELLER = "seller@mimevo.test"
        const val SELLER_PASSWORD = "seller123"

        /**
         * Reuses the port in mimevo.api.url if that property is already set. Otherwise it binds
         * port 0 so the OS picks a free port, closes the socket, and records the URL, so the app
         * and the server agree. Being lazy, this runs once per JVM, before the first server start.
         */
        val port: Int by lazy {
            System.getProperty("mimevo.api.url")?.let { URL(it).port } ?: ServerSocket(0).use { it.localPort }.also {
                System.setProperty("mimevo.api.url", "http://127.0.0.1:$it/")
            }
        }

        init {
            // Runs when the companion is first used. It fails early when the working directory is
            // not the project root, because the server script is found by a relative path.
            check(File("stubs/marketplace_api.py").isFile) { "run from the project root" }
        }
    }
}
