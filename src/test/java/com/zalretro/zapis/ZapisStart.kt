/*
 * The README's start command: launches MainActivity under Robolectric the way the launcher does,
 * with the optional "route" extra, lets the main looper run, prints the texts on the screen and
 * writes a PNG of the window to target/.
 */
package com.zalretro.zapis

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZapisStart {
    @Test
    fun start() {
        val route = System.getProperty("route") ?: "home"
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("route", route)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println(screenTexts(root).joinToString("\n"))
        File("target/screen-${route.replace('/', '_')}.png")
            .outputStream().use { shot(root).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The view as it draws now. */
fun shot(view: View): Bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    .also { view.draw(Canvas(it)) }

/** The texts that Compose shows in the view tree, in semantics order. */
fun screenTexts(view: View): List<String> = composeRoots(view).flatMap { collect(it.semanticsOwner.unmergedRootSemanticsNode) }

/** The Compose roots in a view tree. */
fun composeRoots(view: View): List<RootForTest> = when (view) {
    is RootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}

private fun collect(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
        node.children.flatMap { collect(it) }
