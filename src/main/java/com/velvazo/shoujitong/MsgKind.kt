/*
 * The four message kinds; ChatMessageItem gives each its own rendering.
 */
package com.velvazo.shoujitong

enum class MsgKind { User, Assistant, Step, System }
