/*
 * One chat entry; id is the list key, other fields default to empty.
 */
package com.velvazo.shoujitong

data class UiMessage(
    val id: String,
    val kind: MsgKind,
    val text: String = "",
    val title: String = "",
    val status: String = "",
)
