/*
 * Keeps the chat screen's state as one immutable ChatUiState in a StateFlow and keeps it in step
 * with the shared connection held by the application object. Listeners registered at construction
 * receive server JSON events, socket open or close changes, and error strings. Message events are
 * dispatched by their "type" field into state updates. User actions go to the connection, with
 * connect, send and logout also adjusting local state. Listeners are removed in onCleared because
 * the connection outlives this view model.
 */
package com.velvazo.shoujitong

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the Application to be ShouJiTongApp; any other Application makes
     * construction throw ClassCastException.
     */
    private val app = application as ShouJiTongApp
    private val connection = app.connection
    private val prefs = app.prefs

    /**
     * Starting values come from saved prefs and the connection's current open flag, so a recreated
     * view model shows the existing session. Messages start empty until live events or a history
     * event arrive.
     */
    private val _state = MutableStateFlow(
        ChatUiState(
            serverUrl = prefs.serverUrl,
            pairCode = prefs.pairCode,
            signedIn = prefs.signedIn,
            socketOnline = connection.socketOnline
        )
    )
    val state: StateFlow<ChatUiState> = _state

    /**
     * Each event is handled in viewModelScope, so updates run on the main dispatcher. An exception
     * while handling one event becomes a System message instead of ending the app.
     */
    private val onMessage: (JSONObject) -> Unit = { msg ->
        viewModelScope.launch {
            try {
                onEvent(msg)
            } catch (e: Exception) {
                append(UiMessage(UUID.randomUUID().toString(), MsgKind.System, "界面更新异常: ${e.message}"))
            }
        }
    }
    /**
     * On close, bridgeOnline is forced false, since bridge presence is unknown without the socket,
     * and the last error is kept. On open, any earlier error is cleared.
     */
    private val onOpenChange: (Boolean) -> Unit = { open ->
        _state.update { it.copy(socketOnline = open, bridgeOnline = if (open) it.bridgeOnline else false, error = if (open) null else it.error) }
    }
    private val onConnError: (String) -> Unit = { err ->
        _state.update { it.copy(error = err) }
    }

    init {
        connection.addMessageListener(onMessage)
        connection.addOpenListener(onOpenChange)
        connection.addErrorListener(onConnError)
        // Reconnects on its own only when a sign-in was saved; otherwise it waits for connect().
        if (prefs.signedIn) connection.ensureConnected()
    }

    fun setServerUrl(v: String) = _state.update { it.copy(serverUrl = v) }
    fun setPairCode(v: String) = _state.update { it.copy(pairCode = v) }
    fun setDraft(v: String) = _state.update { it.copy(draft = v) }

    /**
     * signedIn is set before the attempt, and the URL and pair code typed into the state are used
     * rather than the saved prefs.
     */
    fun connect() {
        _state.update { it.copy(signedIn = true, error = null) }
        connection.connectAndSignIn(_state.value.serverUrl, _state.value.pairCode)
    }

    /**
     * Clears the whole session view, including messages, but keeps serverUrl and pairCode so the
     * user can sign in again.
     */
    fun logout() {
        connection.logout()
        _state.update {
            it.copy(
                signedIn = false,
                socketOnline = false,
                bridgeOnline = false,
                project = "",
                state = "idle",
                draft = "",
                error = null,
                messages = emptyList()
            )
        }
    }

    fun send() {
        val text = _state.value.draft.trim()
        if (text.isEmpty()) return
        // While offline the draft is kept and a reconnect is started, so the user must press send
        // again. The draft is cleared only once the text is handed to the connection.
        if (!_state.value.socketOnline) {
            _state.update { it.copy(error = "未连接，正在重连…") }
            connection.ensureConnected()
            return
        }
        _state.update { it.copy(draft = "", error = null) }
        connection.sendChat(text)
    }

    fun stop() = connection.stop()
    fun clearChat() = connection.clearChat()

    /**
     * optString returns "" for a missing key, so an event without an id gets a fresh UUID. Such
     * events never match an existing entry in the upserts and are always added as new.
     */
    private fun safeId(raw: String?): String =
        raw?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()

    private fun onEvent(msg: JSONObject) {
        when (msg.optString("type")) {
            "hello.ok" -> {
                // A missing project object gives an empty name.
                val proj = msg.optJSONObject("project")
                _state.update {
                    it.copy(
                        bridgeOnline = msg.optBoolean("bridgeOnline"),
                        project = proj?.optString("name").orEmpty()
                    )
                }
            }
            "presence.bridge" -> {
                _state.update { it.copy(bridgeOnline = msg.optBoolean("online")) }
            }
            "project.updated" -> {
                // Switching project drops every message and resets the run state to idle.
                _state.update {
                    it.copy(
                        project = msg.optString("name"),
                        messages = emptyList(),
                        state = "idle"
                    )
                }
            }
            "chat.status" -> {
                _state.update { it.copy(state = msg.optString("state")) }
            }
            "chat.user" -> {
                append(UiMessage(safeId(msg.optString("id")), MsgKind.User, msg.optString("text")))
            }
            "chat.assistant" -> {
                upsertAssistant(safeId(msg.optString("id")), msg.optString("text"))
            }
            "chat.step" -> {
                upsertStep(
                    safeId(msg.optString("id")),
                    msg.optString("title"),
                    msg.optString("status")
                )
            }
            "chat.history" -> applyHistory(msg.optJSONArray("events"))
            "chat.cleared" -> {
                _state.update { it.copy(messages = emptyList(), state = "idle") }
            }
            "chat.error" -> {
                val code = msg.optString("code")
                val text = msg.optString("message")
                // This one error pair, code "4500" with message "unknown_type", is dropped
                // silently.
                if (code == "4500" && text == "unknown_type") return
                append(UiMessage(UUID.randomUUID().toString(), MsgKind.System, "错误: $text ($code)"))
            }
            else -> {}
        }
    }

    /**
     * Rebuilds the list from scratch and replaces the current messages. Assistant and step events
     * whose id and kind match an earlier entry replace it in place, so the first position is kept.
     * For example, user "a", assistant "b" with "He", then assistant "b" with "Hello" gives two
     * entries, where "b" reads "Hello". A blank status keeps the previous state, so lastState ends
     * as the last non-blank chat.status.
     */
    private fun applyHistory(events: JSONArray?) {
        if (events == null) return
        val next = mutableListOf<UiMessage>()
        var lastState = "idle"
        for (i in 0 until events.length()) {
            val e = events.optJSONObject(i) ?: continue
            when (e.optString("type")) {
                "chat.user" -> next.add(
                    UiMessage(safeId(e.optString("id")), MsgKind.User, e.optString("text"))
                )
                "chat.assistant" -> {
                    val id = safeId(e.optString("id"))
                    val idx = next.indexOfFirst { it.id == id && it.kind == MsgKind.Assistant }
                    val msg = UiMessage(id, MsgKind.Assistant, e.optString("text"))
                    if (idx >= 0) next[idx] = msg else next.add(msg)
                }
                "chat.step" -> {
                    val id = safeId(e.optString("id"))
                    val idx = next.indexOfFirst { it.id == id && it.kind == MsgKind.Step }
                    val msg = UiMessage(
                        id, MsgKind.Step,
                        title = e.optString("title"),
                        status = e.optString("status")
                    )
                    if (idx >= 0) next[idx] = msg else next.add(msg)
                }
                "chat.status" -> lastState = e.optString("state").ifBlank { lastState }
            }
        }
        // Any tip is added after all history under the fixed id "interrupt-tip".
        detectInterruptTip(events)?.let { tip ->
            next.add(UiMessage("interrupt-tip", MsgKind.System, tip))
        }
        _state.update { it.copy(messages = next, state = lastState) }
    }

    /**
     * Nothing is deduplicated here, so a repeated chat.user event with the same id shows twice.
     */
    private fun append(msg: UiMessage) {
        _state.update { it.copy(messages = it.messages + msg) }
    }

    /**
     * Matching uses both id and kind, so an assistant message and a step that share an id stay
     * separate entries.
     */
    private fun upsertAssistant(id: String, text: String) {
        _state.update { s ->
            val list = s.messages.toMutableList()
            val idx = list.indexOfFirst { it.id == id && it.kind == MsgKind.Assistant }
            val msg = UiMessage(id, MsgKind.Assistant, text)
            if (idx >= 0) list[idx] = msg else list.add(msg)
            s.copy(messages = list)
        }
    }

    private fun upsertStep(id: String, title: String, status: String) {
        _state.update { s ->
            val list = s.messages.toMutableList()
            val idx = list.indexOfFirst { it.id == id && it.kind == MsgKind.Step }
            val msg = UiMessage(id, MsgKind.Step, title = title, status = status)
            if (idx >= 0) list[idx] = msg else list.add(msg)
            s.copy(messages = list)
        }
    }

    /**
     * Without removal, the connection would keep calling into this cleared view model and keep it
     * alive.
     */
    override fun onCleared() {
        connection.removeMessageListener(onMessage)
        connection.removeOpenListener(onOpenChange)
        connection.removeErrorListener(onConnError)
        super.onCleared()
    }
}
