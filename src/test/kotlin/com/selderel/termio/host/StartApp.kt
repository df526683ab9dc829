package com.selderel.termio.host

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone's launcher would, with Robolectric as the phone: `--relay URL` (the relay
 * to talk to), `--seconds N` (how long it runs, 6), `--png FILE` (the screenshot, termio-screen.png).
 * The README's "Start" gives the Maven command.
 */
fun main(args: Array<String>) {
    args.toList().chunked(2).forEach { (option, value) ->
        when (option) {
            "--relay" -> System.setProperty("termio.relay", value)
            "--seconds" -> System.setProperty("termio.seconds", value)
            "--png" -> System.setProperty("termio.png", value)
            else -> { System.err.println("usage: [--relay URL] [--seconds N] [--png FILE]"); exitProcess(2) }
        }
    }
    val result = JUnitCore().run(Request.method(StartApp::class.java, "start"))
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class StartApp {
    // Effects resume on the main thread, as on a phone (the rule's default dispatcher is unconfined).
    @get:Rule val screen = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun start() {
        AppHost.prepare(System.getProperty("termio.relay"))
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) { "no launcher entry" }
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            // The app's clock follows real time, so what the network brings in meanwhile is shown.
            repeat(4 * (System.getProperty("termio.seconds") ?: "6").toInt()) {
                Thread.sleep(250)
                screen.mainClock.advanceTimeBy(250)
                screen.waitForIdle()
            }
            printTexts(screen.onRoot().fetchSemanticsNode(), "")
            val png = File(System.getProperty("termio.png") ?: "termio-screen.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, { result ->
                    check(result == PixelCopy.SUCCESS) { "PixelCopy: $result" }
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: $png")
                }, Handler(Looper.getMainLooper()))
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
        val tag = node.config.getOrNull(SemanticsProperties.TestTag)
        val shown = texts.isNotEmpty() || tag != null
        if (shown) println(indent + listOfNotNull(tag?.let { "[$it]" }, texts.joinToString(" | ").ifEmpty { null }).joinToString(" "))
        node.children.forEach { printTexts(it, if (shown) "$indent  " else indent) }
    }
}
