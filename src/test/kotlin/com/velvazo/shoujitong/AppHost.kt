package com.velvazo.shoujitong

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, left out of the test run: MainActivity in its host, Robolectric, as
 * the manifest declares it. Given -Dsjt.server (and -Dsjt.pair, -Dsjt.text) it signs in through the
 * login form and, with a text, sends it and waits for the turn to end. It prints the texts on screen
 * and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppHost {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val server = System.getProperty("sjt.server")
        val text = System.getProperty("sjt.text")
        if (server != null) {
            activity.type(0, server)
            System.getProperty("sjt.pair")?.let { activity.type(1, it) }
            activity.click("连接")
            waitFor("sign-in", 30_000) { "工作已完成" in activity.screenTexts() }
        }
        if (server != null && text != null) {
            activity.type(0, text)
            waitFor("the draft") { text in activity.screenTexts() }
            activity.click("发送")
            waitFor("the turn to start", 30_000) { "工作进行中..." in activity.screenTexts() }
            waitFor("the turn to end", 600_000) { "工作已完成" in activity.screenTexts() }
        }
        waitFor("the screen") { true }
        activity.screenTexts().forEach(::println)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to target/screen.png")
    }
}
