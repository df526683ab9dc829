/*
 * Runs the app once, from the command line, under Robolectric. main copies the options into system
 * properties, because the test runs through JUnitCore in a Robolectric sandbox and receives no
 * arguments. It then runs only the start test and exits with 0 on success, 1 on failure, or 2 on
 * an unknown option. start reads those properties back. It prepares the host, publishes the
 * products, launches the launcher activity and runs it for the set time. Then come the taps, the
 * push token and the push message, each followed by another run. It ends by printing the semantics
 * dump and writing a screenshot.
 */
package com.selderel.termio.host

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selderel.termio.stubs.playbilling.PlayBillingStandIn
import java.io.File
import kotlin.system.exitProcess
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
 * Then, each followed by another run: `--tap TAG` (taps the node with that test tag; repeatable),
 * `--push-token TOKEN` and `--push type=…,paneId=…,agentSlug=…` (FCM's part: a new token, a message
 * whose notification is tapped). `--google-account EMAIL` is the account the Google account chooser
 * picks (the stand-in in stubs/google-credentials; without it the chooser is dismissed).
 * `--play-product id=…,name=…,price=4.99,currency=USD[,period=P1M]` (repeatable) is a subscription the
 * Play Store stand-in (stubs/play-billing) offers; the relay's Play billing flag is the relay's own.
 * The README's "Start" gives the Maven command.
 */
fun main(args: Array<String>) {
    // Pairs each option with the argument that follows it.
    args.toList().chunked(2).forEach { (option, value) ->
        when (option) {
            "--relay" -> System.setProperty("termio.relay", value)
            "--seconds" -> System.setProperty("termio.seconds", value)
            "--png" -> System.setProperty("termio.png", value)
            "--tap" -> System.setProperty("termio.tap", listOfNotNull(System.getProperty("termio.tap"), value).joinToString(","))
            "--push-token" -> System.setProperty("termio.push.token", value)
            "--push" -> System.setProperty("termio.push", value)
            "--google-account" -> System.setProperty("termio.google.account", value)
            "--play-product" -> System.setProperty("termio.play.products", listOfNotNull(System.getProperty("termio.play.products"), value).joinToString(";"))
            else -> {
                System.err.println("usage: [--relay URL] [--seconds N] [--png FILE] [--tap TAG]… [--push-token TOKEN] [--push k=v,…] [--google-account EMAIL] [--play-product k=v,…]…")
                exitProcess(2)
            }
        }
    }
    // Request.method runs only the start test, in the sandbox that RobolectricTestRunner builds.
    val result = JUnitCore().run(Request.method(StartApp::class.java, "start"))
    result.failures.forEach { System.err.println(it.trace) }
    // The exit is explicit, so a failed run gives a nonzero status even if threads are left
    // running.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * The qualifiers give a 393 × 852 dp screen at xhdpi, twice the dp size, so the decor view and
 * screenshot are 786 × 1704 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // With no --relay, prepare stores no host preference.
        AppHost.prepare(System.getProperty("termio.relay"))
        System.getProperty("termio.play.products")?.split(";")?.forEach { spec ->
            val product = spec.split(",").associate { it.substringBefore("=") to it.substringAfter("=") }
            // Price is read as micros: 4.99 with the point moved six places is 4990000; period
            // defaults to P1M, and a missing id, name, price or currency makes getValue throw
            // NoSuchElementException.
            AppHost.playStore.publish(
                PlayBillingStandIn.Product(
                    product.getValue("id"), product.getValue("name"), product.getValue("price").toBigDecimal().movePointRight(6).toLong(),
                    product.getValue("currency"), product["period"] ?: "P1M",
                ),
            )
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The intent comes from the manifest's launcher entry, as a phone's launcher would start
        // the app.
        val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) { "no launcher entry" }
        // Made before the launch, so it registers the activity's first window.
        val screen = Screen()
        // A var, because the tap on the notification replaces this scenario with a new launch.
        var started = ActivityScenario.launch<Activity>(launch)
        // The app's clock follows real time, so what the network brings in meanwhile is shown.
        fun run() = screen.run(1000L * (System.getProperty("termio.seconds") ?: "6").toInt())
        // With no --seconds, the run lasts 6000 ms, which is 375 frames of 16 ms.
        run()
        System.getProperty("termio.tap")?.split(",")?.forEach { tag ->
            screen.click(tag)
            run()
        }
        // The token reaches the app's service first, then the app runs so it can act on it.
        System.getProperty("termio.push.token")?.let { FcmHost.newToken(it); run() }
        System.getProperty("termio.push")?.let { spec ->
            // The notification is tapped once the app is closed: it starts the app with its intent.
            val intent = FcmHost.message(spec.split(",").associate { it.substringBefore("=") to it.substringAfter("=") })
            // Closes first and settles, so the frame the old activity asked for has passed before
            // the notification's intent starts the app again.
            started.close()
            screen.settle()
            started = ActivityScenario.launch(intent)
            run()
        }
        started.use { scenario ->
            print(screen.dump())
            // The path is made absolute, so the printed location doesn't depend on where the run
            // was started.
            val png = File(System.getProperty("termio.png") ?: "termio-screen.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // GraphicsMode NATIVE on the class gives Robolectric real drawing, which this copy
                // of the window needs.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // The callback is posted to the main looper, so it runs only when that looper is
                // idled below.
                PixelCopy.request(activity.window, bitmap, { result ->
                    check(result == PixelCopy.SUCCESS) { "PixelCopy: $result" }
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: $png")
                }, Handler(Looper.getMainLooper()))
            }
            // Idling the looper delivers the PixelCopy callback, which writes the file before the
            // scenario closes.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The scenario is closed by use, so this lets its last frame pass before the JVM's sandbox
        // is used again.
        screen.settle()
    }
}
