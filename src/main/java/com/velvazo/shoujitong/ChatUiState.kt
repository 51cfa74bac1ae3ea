package com.velvazo.shoujitong

/**
 * What ChatScreen shows. state is the chat's work state from chat.status: idle, running, stopping
 * or error.
 */
data class ChatUiState(
    val serverUrl: String = "",
    val pairCode: String = "",
    val signedIn: Boolean = false,
    val socketOnline: Boolean = false,
    val bridgeOnline: Boolean = false,
    val project: String = "",
    val state: String = "idle",
    val draft: String = "",
    val error: String? = null,
    val messages: List<UiMessage> = emptyList(),
)
