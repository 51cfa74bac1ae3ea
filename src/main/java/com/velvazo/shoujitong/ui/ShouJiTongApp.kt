package com.velvazo.shoujitong.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvazo.shoujitong.Bg
import com.velvazo.shoujitong.ChatScreen
import com.velvazo.shoujitong.ChatViewModel

/**
 * The root composable. It lives outside the app's package so that MainActivity's
 * setContent { ShouJiTongApp() } calls it and not the Application class of the same name.
 */
@Composable
fun ShouJiTongApp() {
    val vm: ChatViewModel = viewModel()
    Box(Modifier.fillMaxSize().background(Bg)) {
        ChatScreen(vm)
    }
}
