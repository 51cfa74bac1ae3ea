/*
 * Hosts the chat UI in an activity and draws it with Compose. MainActivity asks for notification
 * permission on Android 13 and later, sets the Compose content, and calls the application's
 * connection on every start. ChatScreen collects the view model's state and picks a login form or
 * the chat view. The chat view has a header with the project title, a status pill and clear/logout
 * buttons, a message list that scrolls to the newest item, and ComposerBar for typing, sending and
 * stopping. Message rows go through ChatMessageItem, and step rows get their text from
 * formatStepLabel.
 */
package com.velvazo.shoujitong

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvazo.shoujitong.ui.ShouJiTongApp

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so the launcher exists before the activity starts, which
     * registerForActivityResult requires. The result callback is empty, so a grant or a denial
     * changes nothing here.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        maybeRequestNotificationPermission()
        setContent { ShouJiTongApp() }
    }

    /**
     * onStart runs every time the activity becomes visible again, not only on first launch, so
     * onAppForeground is called on each return to the foreground.
     */
    override fun onStart() {
        super.onStart()
        (application as ShouJiTongApp).connection.onAppForeground()
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that no
        // request is needed, so the method returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // Only asks while the permission is not granted. If the user has denied it permanently,
        // the system may return at once without showing a dialog.
        if (!granted) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * Dark palette. The internal colours are also used by other files in the package; the private ones
 * are used only in this file.
 */
internal val Bg = Color(0xFF0F1115)
internal val SurfaceC = Color(0xFF171A21)
private val Border = Color(0x14FFFFFF)
internal val TextMain = Color(0xFFECEFF4)
internal val Muted = Color(0xFF9AA3B2)
internal val Accent = Color(0xFF4D6BFE)
internal val UserBubble = Color(0xFF4D6BFE)
private val AssistantBubble = Color(0xFF1E222B)
private val Bad = Color(0xFFF07178)
private val WorkOrange = Color(0xFFFF9F43)
private val WorkGray = Color(0xFF8B93A7)

/**
 * Renders the whole screen from one state snapshot. Every derived label and flag below is
 * recomputed on each emission of vm.state.
 */
@Composable
fun ChatScreen(vm: ChatViewModel) {
    val state by vm.state.collectAsState()
    val listState = rememberLazyListState()
    // Keyed on the message count, so the list scrolls to the newest item when the count changes.
    // It does not scroll when an existing message's text changes in place at the same count.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.lastIndex)
    }

    // Online needs both the socket and the bridge. Working also needs the server state to be
    // running or stopping, so a running state left over while offline is not shown as working.
    val online = state.socketOnline && state.bridgeOnline
    val working = online && (state.state == "running" || state.state == "stopping")
    // The checks run in priority order: signed out, then socket down, then bridge down, then
    // working. Example: signed in, socket up, bridge down and state running gives 未连接, not 工作进行中.
    val statusLabel = when {
        !state.signedIn -> "未登录"
        !state.socketOnline -> "重连中"
        !state.bridgeOnline -> "未连接"
        working -> "工作进行中..."
        else -> "工作已完成"
    }
    // Only the working case is orange. Every other case, offline included, is gray, so those cases
    // differ only in their label.
    val statusColor = when {
        !state.signedIn || !state.socketOnline || !state.bridgeOnline -> WorkGray
        working -> WorkOrange
        else -> WorkGray
    }
    val projectTitle = state.project.ifBlank { "未选择项目" }

    Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(SurfaceC.copy(alpha = 0.92f))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title whatever width the pill and buttons leave, so a long
            // project name is ellipsized instead of pushing them off screen.
            Text(
                projectTitle,
                modifier = Modifier.weight(1f).padding(end = 10.dp),
                color = TextMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Bg)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(statusColor))
                    Text(statusLabel, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                // Clear is hidden while working. When it is shown but the app is offline, it is
                // disabled, because enabled follows online.
                if (state.signedIn && !working) {
                    OutlinedButton(
                        onClick = vm::clearChat,
                        enabled = online,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Bad),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    ) { Text("清空", fontSize = 13.sp) }
                }
                // Logout has no enabled flag, so it stays usable while disconnected.
                if (state.signedIn) {
                    OutlinedButton(
                        onClick = vm::logout,
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Muted),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    ) { Text("退出", fontSize = 13.sp) }
                }
            }
        }

        // Only signedIn selects the login form. Losing the socket or the bridge keeps the chat
        // view, which is what the subtitle on this form tells the user.
        if (!state.signedIn) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("连接服务器", color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("一般不用改，点连接即可。登录后断线不会退回此页。", color = Muted, fontSize = 13.sp)
                // Both fields read from state and write through the view model, so every keystroke
                // goes through vm and comes back as new state.
                LoginField(state.serverUrl, vm::setServerUrl, "服务器")
                LoginField(state.pairCode, vm::setPairCode, "配对码")
                Button(
                    onClick = vm::connect,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                ) { Text("连接", fontSize = 16.sp) }
                // Any error string in state is shown under the connect button. It stays until the
                // view model clears it.
                state.error?.let { Text(it, color = Bad, fontSize = 13.sp) }
            }
        } else {
            // This banner appears only when the socket is down, with a default text when
            // state.error is null. If the socket is up and only the bridge is down, there is no
            // banner; only the status pill changes.
            if (!state.socketOnline) {
                Text(
                    state.error ?: "连接断开，正在自动重连…",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = Muted,
                    fontSize = 12.sp,
                )
            }
            // weight(1f) lets the list fill the height between the header and the composer, so the
            // composer stays at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Items are keyed by message id so each row keeps its identity across updates.
                // LazyColumn throws if two messages share an id, so ids must be unique in the
                // list.
                items(state.messages, key = { it.id }) { message ->
                    ChatMessageItem(message)
                }
            }
            // Send is gated on the socket alone, so it stays possible while the bridge is down.
            // Stop is passed with no gating at all.
            ComposerBar(
                draft = state.draft,
                onDraftChange = vm::setDraft,
                onSend = vm::send,
                onStop = vm::stop,
                sendEnabled = state.socketOnline,
            )
        }
    }
}

/**
 * Input area: a placeholder and a BasicTextField are stacked in one rounded Box, and the stop and
 * send buttons sit in the bottom-end corner over the field's reserved right padding.
 */
@Composable
private fun ComposerBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    sendEnabled: Boolean = true,
) {
    // A draft of only whitespace cannot be sent. For example, "   " trims to empty, so canSend is
    // false.
    val canSend = sendEnabled && draft.trim().isNotEmpty()
    Column(
        Modifier
            .fillMaxWidth()
            .background(SurfaceC)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The box grows with the text from 56dp up to 160dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp, max = 160.dp)
                .border(1.dp, Border, RoundedCornerShape(22.dp))
                .background(Bg, RoundedCornerShape(22.dp))
                .padding(start = 14.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn under the field only when the draft is exactly empty. It
            // uses the same font size and line height so it lines up with the cursor.
            if (draft.isEmpty()) {
                Text(
                    "给项目下指令…",
                    modifier = Modifier.align(Alignment.TopStart),
                    color = Muted,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
            }
            // Right padding leaves room for the stop/send buttons in the bottom-end corner.
            androidx.compose.foundation.text.BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 88.dp)
                    .align(Alignment.TopStart),
                textStyle = TextStyle(
                    color = TextMain,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                ),
                maxLines = 8,
                cursorBrush = SolidColor(Accent),
            )
            // Aligned to BottomEnd, so the buttons stay in the corner as the field grows taller.
            Row(
                modifier = Modifier.align(Alignment.BottomEnd),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Stop is always clickable, whatever the working or connection state.
                ComposerIconButton(
                    onClick = onStop,
                    filled = false,
                    contentDescription = "停止",
                ) {
                    StopGlyph(tint = Color.White)
                }
                // Sending is guarded twice: enabled turns off the click, and the lambda checks
                // canSend again before calling onSend.
                ComposerIconButton(
                    onClick = { if (canSend) onSend() },
                    filled = true,
                    contentDescription = "发送",
                    enabled = canSend,
                ) {
                    SendGlyph(tint = Color.White)
                }
            }
        }
    }
}

/**
 * 36dp round icon button. The filled style uses the accent colour (45% alpha when disabled); the
 * outlined style has a Border ring on transparent. clip comes before clickable, so the press
 * ripple follows the circle.
 */
@Composable
private fun ComposerIconButton(
    onClick: () -> Unit,
    filled: Boolean,
    contentDescription: String,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val bg = when {
        filled && enabled -> Accent
        filled -> Accent.copy(alpha = 0.45f)
        else -> Color.Transparent
    }
    val borderColor = if (filled) Color.Transparent else Border
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(bg)
            .border(1.dp, borderColor, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * A rounded square inset by 18% of the smaller side on each edge. On the 16dp canvas the pad is
 * 2.88dp, leaving a square of about 10.24dp.
 */
@Composable
private fun StopGlyph(tint: Color) {
    androidx.compose.foundation.Canvas(modifier = Modifier.size(16.dp)) {
        val pad = size.minDimension * 0.18f
        drawRoundRect(
            color = tint,
            topLeft = androidx.compose.ui.geometry.Offset(pad, pad),
            size = androidx.compose.ui.geometry.Size(size.width - pad * 2, size.height - pad * 2),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx(), 3.dp.toPx()),
        )
    }
}

/**
 * Upward arrow. A shaft runs from 82% to 18% of the height, and a chevron's arms reach 28% of the
 * width sideways and down from the tip. On 18dp the tip is at 3.24dp, the shaft ends at 14.76dp
 * and each wing spans 5.04dp.
 */
@Composable
private fun SendGlyph(tint: Color) {
    androidx.compose.foundation.Canvas(modifier = Modifier.size(18.dp)) {
        // The Stroke supplies the width for drawLine and the round joins for the chevron path.
        val stroke = Stroke(width = 2.4.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round, join = androidx.compose.ui.graphics.StrokeJoin.Round)
        val cx = size.width / 2f
        val top = size.height * 0.18f
        val bottom = size.height * 0.82f
        val wing = size.width * 0.28f
        drawLine(
            color = tint,
            start = androidx.compose.ui.geometry.Offset(cx, bottom),
            end = androidx.compose.ui.geometry.Offset(cx, top),
            strokeWidth = stroke.width,
            cap = androidx.compose.ui.graphics.StrokeCap.Round,
        )
        // The path is left open, so the stroke draws only the two arms of the chevron, not a
        // closed triangle.
        val arrow = androidx.compose.ui.graphics.Path()
        arrow.moveTo(cx - wing, top + wing)
        arrow.lineTo(cx, top)
        arrow.lineTo(cx + wing, top + wing)
        drawPath(arrow, color = tint, style = stroke)
    }
}

/**
 * Outlined text field in the app palette, used for the server and pair-code inputs. The label also
 * acts as the hint while the field is empty.
 */
@Composable
fun LoginField(value: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextMain,
            unfocusedTextColor = TextMain,
            focusedContainerColor = SurfaceC,
            unfocusedContainerColor = SurfaceC,
            cursorColor = Accent,
            focusedBorderColor = Accent,
            unfocusedBorderColor = Border,
            focusedLabelColor = Muted,
            unfocusedLabelColor = Muted,
        ),
    )
}

/**
 * A blank status becomes 步骤, and an unknown non-blank status is shown as it is (e.g. "queued"
 * stays "queued"). InterruptHint's formatTipStepLabel behaves differently: it maps unknown
 * statuses to 完成.
 */
private fun formatStepStatus(status: String): String {
    return when (status.lowercase()) {
        "success", "completed", "done" -> "完成"
        "failed", "error" -> "失败"
        "start", "running" -> "进行中"
        "stopping" -> "停止中"
        else -> if (status.isBlank()) "步骤" else status
    }
}

// Maps the tool name before the first "·" or ":" to a short label; unknown names are shown as-is.
private fun formatStepTool(title: String): String {
    val raw = title.trim()
    // A blank or whitespace-only title becomes 其它操作 before any key lookup.
    if (raw.isEmpty()) return "其它操作"
    // The key is case-insensitive and taken before the first "·" or ":". Example: "Shell: npm
    // test" gives "shell", which maps to 跑命令. An unknown key returns the whole trimmed title, not
    // just the key.
    val key = raw.substringBefore("·").substringBefore(":").trim().lowercase()
    return when (key) {
        "readlints", "lint" -> "检查代码"
        "write", "create" -> "写文件"
        "read", "cat", "open" -> "读文件"
        "delete", "rm" -> "删文件"
        "search", "grep", "rg" -> "搜索代码"
        "find", "glob" -> "找文件"
        "ls", "listdir" -> "列目录"
        "shell" -> "跑命令"
        "terminal", "bash", "cmd" -> "跑命令"
        "await", "awaitshell" -> "等待"
        "edit", "apply", "applypatch", "search_replace", "strreplace" -> "改文件"
        "generateimage" -> "生成图片"
        "task" -> "子任务"
        "todo", "todowrite" -> "待办"
        "webfetch", "fetch" -> "拉取网页"
        "websearch" -> "网页搜索"
        "other" -> "其它操作"
        else -> raw
    }
}

/**
 * Joins the two labels with " · ". Example: ("success", "grep: foo") gives "完成 · 搜索代码".
 */
internal fun formatStepLabel(status: String, title: String): String =
    "${formatStepStatus(status)} · ${formatStepTool(title)}"

/**
 * The when over MsgKind is exhaustive, so adding a kind forces a new branch here. Steps show only
 * status and title and ignore text; system rows show only text, as muted plain lines with no
 * bubble.
 */
@Composable
fun ChatMessageItem(message: UiMessage) {
    when (message.kind) {
        MsgKind.User -> Bubble(message.text, end = true, UserBubble)
        MsgKind.Assistant -> AssistantBubble(message.text)
        MsgKind.Step -> Text(formatStepLabel(message.status, message.title), color = Muted, fontSize = 13.sp)
        MsgKind.System -> Text(message.text, color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/**
 * A left-aligned bubble that hands the message text to AssistantMarkdownBody. Only the Row fills
 * the width, so the bubble wraps its content.
 */
@Composable
fun AssistantBubble(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(AssistantBubble)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            AssistantMarkdownBody(text)
        }
    }
}

/**
 * Plain-text bubble; end = true aligns it right. The text is always white, whatever the background
 * colour passed in.
 */
@Composable
fun Bubble(text: String, end: Boolean, color: Color) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (end) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text,
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(color)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = Color.White,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
    }
}
