/*
 * The Runner turns on native graphics before Robolectric starts, when the host allows it. start
 * waits for the UI to settle and prints every text in the unmerged semantics tree, in tree order.
 * With native graphics it also draws the decor view into an ARGB bitmap and writes it as PNG.
 */
package ak.good.akgocalculator

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on these machines (README): MainActivity under Robolectric. Prints the texts on
 * the screen and, where Robolectric has native graphics (linux x86_64), saves target/screen.png.
 * Its name keeps it out of the normal test run.
 */
@RunWith(StartApp.Runner::class)
class StartApp {
    /**
     * The property is set while the super constructor's argument is evaluated, so it is in place
     * before the RobolectricTestRunner constructor runs.
     */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass.also {
        if (nativeGraphics) System.setProperty("robolectric.graphicsMode", "NATIVE")
    })

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("Screen texts:\n" + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        if (nativeGraphics) {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/screen.png")
        }
    }

    /**
     * Pre-order walk: a node's editable text comes first, then its plain texts, then its
     * children's texts in child order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)

    companion object {
        // This is true only on Linux with the amd64 architecture; on every other host, only the
        // texts are printed.
        val nativeGraphics = System.getProperty("os.name") == "Linux" && System.getProperty("os.arch") == "amd64"
    }
}
