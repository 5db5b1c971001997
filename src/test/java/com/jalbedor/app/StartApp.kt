package com.jalbedor.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric against the server at -Dstub.url (the cloud API stand-in,
 * stubs/cloud_api.py). Not a test: its name does not match surefire's pattern, so it runs only when
 * asked (README, "Start"). It creates MainActivity, lets it settle, saves target/start-screen.png
 * and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    // Launches nothing itself: it only finds the Compose root of the activity built below.
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val url = requireNotNull(System.getProperty("stub.url")) { "-Dstub.url=http://127.0.0.1:PORT is required" }
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("jalbedor", Context.MODE_PRIVATE)
            .edit().putString("jalbedor.api.baseUrl", url).commit()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Network replies arrive on other threads and resume on the main looper.
        repeat(10) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        compose.waitForIdle()

        val shot = File("target/start-screen.png").apply { parentFile?.mkdirs() }
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot -> ${shot.absolutePath}")
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        texts(root).filter { it.isNotBlank() }.forEach { println("text: $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { texts(it) }
}
