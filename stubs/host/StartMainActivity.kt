/*
 * The start (host side, Robolectric as the device): starts the stand-in servers, registers the
 * Android keystore stand-in, opens the activity named by -Dstart.activity (MainActivity), lets it
 * settle, prints the text of its first screen and writes a PNG of it to target/start/. Run by the
 * `start` Maven profile (README); skipped with a message while the activity class does not exist.
 */
package standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.security.Provider
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runner.notification.RunNotifier
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(StartMainActivity.Runner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMainActivity {
    class Runner(type: Class<*>) : RobolectricTestRunner(type) {
        override fun run(notifier: RunNotifier) {
            if (ClassLoader.getSystemClassLoader().getResource(activityName().replace('.', '/') + ".class") == null) {
                println("start: ${activityName()} does not exist yet, so there is no screen to open.")
                notifier.fireTestIgnored(description)
                return
            }
            // Before the sandbox makes the application, so the trust store exists before any TLS use.
            StandIns.start()
            super.run(notifier)
        }
    }

    @Test
    fun openFirstScreen() {
        registerKeystore()
        System.getProperty("start.qualifiers")?.let(RuntimeEnvironment::setQualifiers)
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(activityName()) as Class<out Activity>).setup()
        val root = controller.get().window.decorView
        // Lets the app's workers and main-looper posts run until the screen's text stops changing.
        var text = ""
        var stable = 0
        val deadline = System.nanoTime() + (System.getProperty("start.seconds")?.toLong() ?: 20L) * 1_000_000_000L
        while (stable < 5 && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
            val now = texts(root).joinToString("\n")
            if (now == text) stable++ else { stable = 0; text = now }
        }
        println("start: first screen of ${activityName()}\n$text")
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.png", "target/start/first-screen.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screenshot written to $file")
        controller.pause().stop().destroy()
    }

    /** Visible texts in view order; an empty field shows its hint in brackets. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText && view.text.isEmpty() -> listOfNotNull(view.hint?.let { "[$it]" })
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    /** The Android keystore stand-in, a JCA provider named by -Dstart.keystore, as the device would have it. */
    private fun registerKeystore() {
        val name = System.getProperty("start.keystore", "standin.AndroidKeyStoreProvider")
        val type = runCatching { Class.forName(name) }.getOrNull()
        if (type == null) return println("start: no keystore stand-in class '$name'; AndroidKeyStore stays unregistered.")
        val provider = (runCatching { type.getField("INSTANCE").get(null) }.getOrNull() ?: type.getDeclaredConstructor().newInstance()) as Provider
        if (Security.getProvider(provider.name) == null) Security.addProvider(provider)
    }

    private companion object {
        fun activityName(): String = System.getProperty("start.activity", "biz.alvavan.universalplayer.MainActivity")
    }
}
