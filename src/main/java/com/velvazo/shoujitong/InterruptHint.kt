/*
 * Replays a session's event list to decide whether the last run was left unfinished and, if so,
 * builds a Chinese resume hint. detectInterruptTip scans the events in order and keeps only the
 * latest status, step and assistant-completion values. formatTipStepLabel then turns the last
 * step's status and tool name into a short "status · tool" label that goes into the hint.
 */
package com.velvazo.shoujitong

import org.json.JSONArray

/**
 * 根据事件回放判断上次工作是否被打断。
 *  - 看最后出现的 chat.status / chat.step / chat.assistant 事件
 *  - 最后一个 status 是 running/stopping/error、最后一个 step 还是 running,或最后一条 assistant 未完成,就判定为中断
 *  - 中断时返回一条提示文本;未中断返回 null
 */
fun detectInterruptTip(events: JSONArray?): String? {
    if (events == null || events.length() == 0) return null
    var lastStatus = ""
    var lastStepTitle = ""
    var lastStepStatus = ""
    // Null means no chat.assistant event was seen. That case is not treated as unfinished; only an
    // explicit false is.
    var lastAssistantDone: Boolean? = null
    for (i in 0 until events.length()) {
        val ev = events.optJSONObject(i) ?: continue
        // Entries that are not objects are skipped. A chat.assistant event without a done field
        // counts as finished, because optBoolean defaults to true here.
        when (ev.optString("type")) {
            "chat.status" -> lastStatus = ev.optString("state")
            "chat.step" -> {
                lastStepTitle = ev.optString("title")
                lastStepStatus = ev.optString("status")
            }
            "chat.assistant" -> lastAssistantDone = ev.optBoolean("done", true)
        }
    }
    val statusBad = lastStatus == "running" || lastStatus == "stopping" || lastStatus == "error"
    val stepBad = lastStepStatus == "running"
    val assistantBad = lastAssistantDone == false
    if (!(statusBad || stepBad || assistantBad)) return null
    // Only the last step is described, even if it came before the last status. Example: title
    // "read: a.txt" with status "running" gives "进行中 · 读文件".
    val hit = if (lastStepTitle.isBlank() && lastStepStatus.isBlank()) "" else
        formatTipStepLabel(lastStepStatus.ifBlank { "done" }, lastStepTitle)
    return if (hit.isNotEmpty()) {
        "上次工作中断，大约做到：" + hit + "。直接回复「继续」即可接着干。"
    } else {
        "上次工作中断。直接回复「继续」即可接着干。"
    }
}

private fun formatTipStepLabel(status: String, title: String): String {
    val st = when (status.lowercase()) {
        "running", "start" -> "进行中"
        "stopping" -> "停止中"
        "error", "failed" -> "失败"
        else -> "完成"
    }
    // Example: "shell · ls -la" gives the key "shell". Unknown keys fall back to the full
    // untrimmed title.
    val rawName = title.substringBefore("·").substringBefore(":").trim().lowercase()
    val tool = when (rawName) {
        "create", "write" -> "写文件"
        "read", "open", "cat" -> "读文件"
        "edit" -> "改文件"
        "search_replace", "strreplace", "apply", "applypatch" -> "改文件"
        "terminal", "shell", "bash", "cmd" -> "跑命令"
        "grep", "rg", "search" -> "搜索代码"
        "find", "glob" -> "找文件"
        else -> title.ifBlank { "步骤" }
    }
    return "$st · $tool"
}
