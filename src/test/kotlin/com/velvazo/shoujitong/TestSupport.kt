package com.velvazo.shoujitong

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The relay stand-in from stubs/, started on [fixedPort] (0: a free one) with a short step delay. */
class Relay(fixedPort: Int = 0) : AutoCloseable {
    private val process = ProcessBuilder("node", File("stubs/relay.js").absolutePath, fixedPort.toString())
        .also { it.environment()["RELAY_STEP_MS"] = "150" }
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    val port: Int = process.inputStream.bufferedReader().readLine()!!.substringAfterLast(':').toInt()
    val url = "http://127.0.0.1:$port"

    /** A line on the stand-in's standard input, such as "bridge off". */
    fun command(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Runs the main looper, with its clock, until [done] holds. */
fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/**
 * The view model factory keeps the first Application it saw in a static field, which outlives a
 * Robolectric test; each test's activity has an Application of its own.
 */
fun forgetFirstApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
    .also { it.isAccessible = true }.set(null, null)

private fun View.composeRoot(): ViewRootForTest? =
    this as? ViewRootForTest ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).composeRoot() } }

private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

/** The semantics nodes on screen, after a layout pass, which composes the lazy list's items. */
@OptIn(ExperimentalComposeUiApi::class)
fun ComponentActivity.nodes(): List<SemanticsNode> = window.decorView.composeRoot()!!
    .also { it.measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode.tree()

private fun SemanticsNode.texts(): List<String> =
    config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
        listOfNotNull(config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text) +
        config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }

/** Every text on screen: texts, field values and content descriptions, in tree order. */
fun ComponentActivity.screenTexts(): List<String> = nodes().flatMap { it.texts() }

/** Clicks the control that shows [text] (a text of its own or of a child). */
fun ComponentActivity.click(text: String) {
    var node: SemanticsNode? = nodes().first { text in it.texts() }
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Types [value] into the [index]th text field on screen. */
fun ComponentActivity.type(index: Int, value: String) {
    val field = nodes().filter { SemanticsActions.SetText in it.config }[index]
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
}
