package com.velvazo.shoujitong

import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app as the manifest starts it: MainActivity in ShouJiTongApp, with the relay stand-in where a test needs one. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication() as ShouJiTongApp
    private var relay: Relay? = null

    @After
    fun tearDown() {
        // Logging out first clears the login, so the relay's shutdown drops the socket without
        // scheduling a reconnect.
        app.connection.logout()
        relay?.close()
    }

    /**
     * The cached factory Application is cleared before each launch, so viewModel() gets this
     * test's Application; the launch then waits until Compose has put texts on screen.
     */
    private fun launch() = forgetFirstApplication().let { Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { activity -> waitFor("the screen") { activity.screenTexts().isNotEmpty() } } }

    @Test
    fun startShowsLoginFormWithStoredLogin() {
        // Setting only the URL and code leaves signedIn false, so the start shows the filled form
        // instead of connecting.
        app.prefs.serverUrl = "http://127.0.0.1:9"
        app.prefs.pairCode = "code-1"
        val texts = launch().screenTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("未登录", "http://127.0.0.1:9", "code-1", "连接")))
    }

    @Test
    fun signInThroughFormShowsProjectAndBridge() {
        val relay = Relay().also { relay = it }
        val activity = launch()
        activity.type(0, relay.url)
        activity.click("连接")
        // The project name comes from the relay's hello.ok; the done text and the logout button
        // appear only once signed in.
        waitFor("hello.ok on screen") { activity.screenTexts().containsAll(listOf("demo", "工作已完成", "退出")) }
        assertEquals(relay.url, app.prefs.serverUrl)
        assertTrue(app.prefs.signedIn)
    }

    @Test
    fun storedLoginReconnectsOnStart() {
        val relay = Relay().also { relay = it }
        // saveLogin also marks the user signed in, so the start connects by itself without the
        // form.
        app.prefs.saveLogin(relay.url, BuildConfig.DEFAULT_PAIR)
        val activity = launch()
        waitFor("the chat") { activity.screenTexts().containsAll(listOf("demo", "工作已完成", "给项目下指令…")) }
    }

    @Test
    fun assistantMarkdownRendersBlocks() {
        val activity = launch()
        val markdown = """
            # 标题
            - 甲
            1. 一
            | 列A | 列B |
            |---|---|
            | x | **粗** |
            ```kotlin
            val a = **1**
            ```
            文本 **加粗** 和 [链接](https://example.com/x)
            ```ls -la```
        """.trimIndent()
        // setContent replaces the app's UI with this one message, so screenTexts holds only its
        // texts.
        activity.setContent { ChatMessageItem(UiMessage("a1", MsgKind.Assistant, markdown)) }
        waitFor("the message") { "标题" in activity.screenTexts() }
        // Heading marks are dropped, list items get a bullet or number, table cells come one per
        // text, bold stays literal inside code, and a link shows only its label.
        assertEquals(
            listOf("标题", "• 甲", "1. 一", "列A", "列B", "x", "粗", "val a = **1**", "文本 加粗 和 链接", "ls -la"),
            activity.screenTexts(),
        )
    }
}
