/*
 * Keeps one OkHttp WebSocket to the server URL stored in SessionPrefs, sends chat commands over
 * it, and fans incoming JSON, online/offline changes and error texts out to three listener lists.
 * connectAndSignIn stores the login and connect replaces any socket; onOpen sends the hello with
 * the pair code, and onMessage parses each frame, lets track update the project name and chat
 * state, then passes it on. Every socket callback is first checked against the socket field, so
 * late events from a replaced or logged-out socket do nothing. dropped clears the socket and,
 * while still signed in, schedules ensureConnected; logout clears the login first, so no timer is
 * set. A notification is posted when chat.status goes from running or stopping to idle.
 */
package com.velvazo.shoujitong

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * The one WebSocket to the relay server, owned by the app. Listeners are called on the socket's
 * thread. While signed in, a dropped socket reconnects by itself after RECONNECT_DELAY_MS.
 */
class ConnectionRepository(context: Context, private val prefs: SessionPrefs) {
    /**
     * The application context is held, so keeping it for the repository's lifetime does not keep a
     * screen's Activity alive.
     */
    private val context = context.applicationContext
    private val client = OkHttpClient()
    /**
     * A single thread that runs only the reconnect timers set in dropped.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Copy-on-write lists let screens add or remove listeners while the socket thread is iterating
     * them, without a ConcurrentModificationException.
     */
    private val messageListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val openListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private val errorListeners = CopyOnWriteArrayList<(String) -> Unit>()

    // The socket that is open or opening; callbacks of any older socket are ignored.
    private var socket: WebSocket? = null
    /**
     * The pending reconnect timer; connect and logout cancel it, so an old timer cannot replace a
     * newer socket.
     */
    private var reconnect: ScheduledFuture<*>? = null
    private var project = ""
    /**
     * Starts at idle, so the first turn must be seen running or stopping before its idle can
     * notify.
     */
    private var chatState = "idle"

    /**
     * Volatile because screens and tests read it from other threads, while it is written under the
     * lock or on the socket thread.
     */
    @Volatile
    var socketOnline = false
        private set

    /** A listener added while online gets hello.ok and the history again, so a new screen catches up. */
    @Synchronized
    fun addMessageListener(l: (JSONObject) -> Unit) {
        messageListeners.add(l)
        // The hello.ok and history that come back go to every listener, not only the new one.
        if (socketOnline) socket?.let { hello(it) }
    }

    fun removeMessageListener(l: (JSONObject) -> Unit) = messageListeners.remove(l)
    fun addOpenListener(l: (Boolean) -> Unit) = openListeners.add(l)
    fun removeOpenListener(l: (Boolean) -> Unit) = openListeners.remove(l)
    fun addErrorListener(l: (String) -> Unit) = errorListeners.add(l)
    fun removeErrorListener(l: (String) -> Unit) = errorListeners.remove(l)

    fun connectAndSignIn(url: String, code: String) {
        // The login is saved first because connect reads the URL from prefs and hello reads the
        // pair code from it.
        prefs.saveLogin(url, code)
        connect()
    }

    @Synchronized
    fun ensureConnected() {
        // Acts only when there is no socket at all, so a socket still opening is left alone; the
        // reconnect timer comes through here.
        if (prefs.signedIn && socket == null) connect()
    }

    @Synchronized
    fun onAppForeground() {
        // Unlike ensureConnected, this also replaces a socket that exists but has not opened yet.
        if (prefs.signedIn && !socketOnline) connect()
    }

    @Synchronized
    fun logout() {
        // The login is cleared first, so a dropped call that arrives meanwhile schedules no
        // reconnect; ChatFlowTest expects the URL and pair code to stay stored.
        prefs.clearLogin()
        reconnect?.cancel(false)
        socket?.close(1000, "logout")
        // With the field cleared, this socket's onClosed fails the dropped check, so open
        // listeners are not told false and no reconnect is scheduled.
        socket = null
        socketOnline = false
    }

    fun sendChat(text: String) = send(JSONObject().put("type", "chat.send").put("text", text))
    fun stop() = send(JSONObject().put("type", "chat.stop"))
    fun clearChat() = send(JSONObject().put("type", "chat.clear"))

    private fun send(msg: JSONObject) {
        // With no socket, the message is dropped without any error to the caller.
        socket?.send(msg.toString())
    }

    /** Replaces any socket with a new one to the stored server URL, signing in with the stored code. */
    @Synchronized
    private fun connect() {
        reconnect?.cancel(false)
        // cancel ends the old socket at once; its later callbacks no longer match the field and
        // are ignored.
        socket?.cancel()
        socketOnline = false
        val request = try {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse, for
            // example one without an http or https scheme.
            Request.Builder().url(prefs.serverUrl).build()
        } catch (e: IllegalArgumentException) {
            socket = null
            // This error reaches listeners on the caller's thread, and no reconnect is scheduled
            // for it.
            errorListeners.forEach { it("服务器地址无效: ${prefs.serverUrl}") }
            return
        }
        socket = client.newWebSocket(request, Listener())
    }

    /** Runs [block] only while [ws] is the current socket. */
    private fun ifCurrent(ws: WebSocket, block: () -> Unit) {
        // The lock covers only the check, so the block runs listener code without holding it.
        synchronized(this) { if (ws !== socket) return }
        block()
    }

    @Synchronized
    private fun dropped(ws: WebSocket): Boolean {
        // A socket that was already replaced returns false, so its caller sends no offline or
        // error events.
        if (ws !== socket) return false
        socket = null
        socketOnline = false
        if (prefs.signedIn) {
            // The timer goes through ensureConnected, which does nothing if a socket was set or
            // the user logged out before it fires.
            reconnect = scheduler.schedule({ ensureConnected() }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS)
        }
        return true
    }

    private fun hello(ws: WebSocket) {
        // Sent on every open and re-sent by addMessageListener; the server answers with hello.ok
        // and the history.
        ws.send(JSONObject().put("type", "hello").put("role", "phone").put("pairCode", prefs.pairCode).toString())
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = ifCurrent(webSocket) {
            // Online is set before the hello and before open listeners run, so a listener added
            // meanwhile triggers its own hello.
            socketOnline = true
            hello(webSocket)
            openListeners.forEach { it(true) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = ifCurrent(webSocket) {
            val msg = try {
                JSONObject(text)
            } catch (e: JSONException) {
                // A frame that is not JSON is skipped without notice; the return leaves only the
                // lambda.
                return@ifCurrent
            }
            track(msg)
            messageListeners.forEach { it(msg) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the server's close with code 1000 completes the close handshake, after
            // which onClosed runs.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (dropped(webSocket)) openListeners.forEach { it(false) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!dropped(webSocket)) return
            openListeners.forEach { it(false) }
            errorListeners.forEach { it("连接失败: ${t.message ?: t.javaClass.simpleName}") }
        }
    }

    /** Keeps the project name and notifies once when a running turn ends. */
    private fun track(msg: JSONObject) {
        // optString gives an empty type for frames without one, so they change nothing here.
        when (msg.optString("type")) {
            "hello.ok" -> project = msg.optJSONObject("project")?.optString("name").orEmpty()
            "project.updated" -> project = msg.optString("name")
            "chat.status" -> {
                val next = msg.optString("state")
                // Example: states idle, running, idle give one notification; idle, idle gives
                // none; running, stopping, idle gives one, at the final idle.
                if ((chatState == "running" || chatState == "stopping") && next == "idle") notifyWorkDone()
                chatState = next
            }
        }
    }

    private fun notifyWorkDone() {
        val nm = NotificationManagerCompat.from(context)
        // The channel is created before each notification; creating a channel that already exists
        // does not add a second one.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("工作通知")
                .build()
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(project.ifBlank { "未选择项目" })
            .setContentText("工作已完成")
            .setAutoCancel(true)
            .build()
        // A fixed id, so a later notice replaces the earlier one instead of stacking.
        nm.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val RECONNECT_DELAY_MS = 2000L
        private const val CHANNEL_ID = "work"
        private const val NOTIFICATION_ID = 1
    }
}
