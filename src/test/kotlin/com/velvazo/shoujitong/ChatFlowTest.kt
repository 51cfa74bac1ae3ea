package com.velvazo.shoujitong

import android.app.Notification
import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ChatViewModel and ConnectionRepository as ShouJiTongApp joins them, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatFlowTest {
    private val app get() = RuntimeEnvironment.getApplication() as ShouJiTongApp
    /**
     * A var, because the drop test closes this relay and starts a new one on the same port.
     */
    private var relay = Relay()
    private lateinit var vm: ChatViewModel
    private val state get() = vm.state.value

    @After
    fun tearDown() {
        app.connection.logout()
        relay.close()
    }

    private fun signIn() {
        vm = ChatViewModel(app)
        vm.setServerUrl(relay.url)
        vm.connect()
        // bridgeOnline is set from hello.ok, so this waits for the full sign-in, not just the open
        // socket.
        waitFor("hello.ok") { state.bridgeOnline }
    }

    private fun send(text: String) {
        vm.setDraft(text)
        vm.send()
    }

    private fun finishedReply() = state.state == "idle" && state.messages.any { it.kind == MsgKind.Assistant && it.text.endsWith("```") }

    @Test
    fun sendShowsEchoStepAndReply() {
        signIn()
        // A blank draft sends nothing; the three-message check below shows only the second text
        // went out.
        send("   ")
        send("修复 登录")
        // The draft is cleared at once on send, before any echo comes back.
        assertEquals("", state.draft)
        waitFor("the reply") { finishedReply() }
        val (user, step, reply) = state.messages
        assertEquals(3, state.messages.size)
        assertEquals(UiMessage(user.id, MsgKind.User, "修复 登录"), user)
        assertEquals("完成 · 读文件", formatStepLabel(step.status, step.title))
        assertEquals("## 已收到\n- 修复 登录\n```text\n修复 登录\n```", reply.text)
    }

    @Test
    fun stopEndsTheTurn() {
        signIn()
        send("长任务")
        waitFor("running") { state.state == "running" }
        vm.stop()
        val seen = mutableSetOf<String>()
        // Each polled state is recorded because stopping may last only briefly between two polls.
        waitFor("stopping, then idle") { seen += state.state; "stopping" in seen && state.state == "idle" }
        assertTrue(state.messages.none { it.kind == MsgKind.Assistant })
    }

    @Test
    fun clearEmptiesTheList() {
        signIn()
        send("hi")
        waitFor("the reply") { finishedReply() }
        vm.clearChat()
        waitFor("chat.cleared") { state.messages.isEmpty() }
    }

    @Test
    fun logoutKeepsLoginAndStaysOffline() {
        signIn()
        vm.logout()
        assertFalse(state.signedIn)
        assertFalse(app.prefs.signedIn)
        assertEquals(relay.url, app.prefs.serverUrl)
        assertEquals(BuildConfig.DEFAULT_PAIR, app.prefs.pairCode)
        // Sleeps past the 2000 ms reconnect delay, then runs the looper once, so a wrongly
        // scheduled reconnect would already show as online.
        Thread.sleep(2500)
        waitFor("no reconnect") { true }
        assertFalse(app.connection.socketOnline)
        assertFalse(state.socketOnline)
    }

    @Test
    fun droppedSocketReconnectsAndKeepsOfflineDraft() {
        signIn()
        // The port is kept so the new relay listens at the URL still stored in prefs.
        val port = relay.port
        relay.close()
        waitFor("the drop") { !state.socketOnline }
        send("稍后发")
        assertEquals("稍后发", state.draft)
        // Offline, send keeps the draft and shows this error instead of losing the text.
        assertEquals("未连接，正在重连…", state.error)
        relay = Relay(port)
        waitFor("the reconnect") { state.socketOnline && state.bridgeOnline }
        // Sends the draft that was kept while offline.
        vm.send()
        waitFor("the echo") { state.messages.any { it.text == "稍后发" } }
    }

    @Test
    fun foregroundConnectsAndNewScreenCatchesUp() {
        app.prefs.saveLogin(relay.url, BuildConfig.DEFAULT_PAIR)
        // The socket opens before any view model exists, so the hello.ok it gets is lost to the
        // screen.
        app.connection.onAppForeground()
        waitFor("the socket") { app.connection.socketOnline }
        // Registering the new view model's listener re-sends hello, which brings hello.ok and the
        // project again.
        vm = ChatViewModel(app)
        waitFor("hello.ok for the new screen") { state.bridgeOnline && state.project == "demo" }
    }

    @Test
    fun historyReplayAddsInterruptTip() {
        signIn()
        send("读 代码")
        waitFor("the step") { state.messages.any { it.kind == MsgKind.Step } }
        // Turning the bridge off mid-turn leaves the turn unfinished and the chat state at error.
        relay.command("bridge off")
        waitFor("the error state") { state.state == "error" }
        vm.logout()
        // Reconnecting replays the history; because the turn never ended, an interrupt-tip row is
        // added last.
        vm.connect()
        waitFor("the history") { state.messages.isNotEmpty() }
        assertEquals("读 代码", state.messages.first().text)
        assertEquals("interrupt-tip", state.messages.last().id)
        assertEquals("error", state.state)
    }

    @Test
    fun presenceAndProjectUpdateHeader() {
        signIn()
        send("hi")
        waitFor("the reply") { finishedReply() }
        relay.command("bridge off")
        waitFor("bridge offline") { !state.bridgeOnline }
        relay.command("bridge on")
        waitFor("bridge online") { state.bridgeOnline }
        relay.command("project 新项目")
        waitFor("the new project") { state.project == "新项目" }
        // A project change empties the message list.
        assertTrue(state.messages.isEmpty())
    }

    @Test
    fun serverErrorShowsAsSystemRow() {
        signIn()
        relay.command("bridge off")
        waitFor("bridge offline") { !state.bridgeOnline }
        send("hi")
        waitFor("the error row") { state.messages.any { it.kind == MsgKind.System } }
        // A server error shows as a single System row with the error name and its code.
        assertEquals("错误: bridge_offline (4404)", state.messages.single().text)
    }

    @Test
    fun endOfTurnNotifies() {
        signIn()
        send("hi")
        waitFor("the reply") { finishedReply() }
        // The notice comes from the running-to-idle change seen in ConnectionRepository.track; its
        // title is the project from hello.ok.
        val nm = app.getSystemService(NotificationManager::class.java)
        waitFor("the notification") { shadowOf(nm).allNotifications.isNotEmpty() }
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("demo", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("工作已完成", n.extras.getString(Notification.EXTRA_TEXT))
    }
}
