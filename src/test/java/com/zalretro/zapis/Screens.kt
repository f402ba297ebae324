/*
 * Test helper: opens MainActivity as the launcher or a notification would, and reads, taps and
 * types on its Compose screen through the semantics tree.
 */
package com.zalretro.zapis

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.core.content.FileProvider
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalretro.zapis.data.Recording
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

class Screen(extras: Map<String, String> = emptyMap()) {
    private val controller = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .setAction(Intent.ACTION_MAIN)
        .apply { extras.forEach { (k, v) -> putExtra(k, v) } }
        .let { intent ->
            // An activity of an earlier test would otherwise still take the shared navigation events.
            open.forEach { it.pause().stop().destroy() }
            open.clear()
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { open += it }
        }
    val activity: MainActivity = controller.get()

    init { idle() }

    private companion object {
        val open = mutableListOf<ActivityController<MainActivity>>()
    }

    fun idle() = repeat(3) { ShadowLooper.idleMainLooper() }

    fun texts(): List<String> = (listOf(activity.window.decorView) + dialogs()).flatMap { screenTexts(it) }

    /** Taps the first clickable node whose text or description is [label]. */
    fun click(label: String) {
        val node = nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && labels(it).any { l -> l.trim() == label } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Flips the first switch on the screen. */
    fun toggle() {
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** A finger put down at the first window point, moved through the others and lifted. */
    fun drag(points: List<Offset>) {
        var time = SystemClock.uptimeMillis()
        fun send(action: Int, at: Offset) = activity.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(time, time.also { time += 16 }, action, at.x, at.y, 0),
        ).also { idle() }
        send(MotionEvent.ACTION_DOWN, points.first())
        points.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, points.last())
    }

    /** Where the node showing [label] lies in the window. */
    fun boundsOf(label: String): Rect = nodes().first { labels(it).any { l -> l.trim() == label } }.boundsInWindow

    /** Types into the text field labelled [label]. */
    fun type(label: String, text: String) {
        val node = nodes(merged = false)
            .first { it.config.getOrNull(SemanticsActions.SetText) != null && all(it).any { n -> label in labels(n) } }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    private fun nodes(merged: Boolean = true): List<SemanticsNode> = (dialogs() + activity.window.decorView)
        .flatMap { composeRoots(it) }
        .flatMap { all(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun dialogs(): List<View> = org.robolectric.shadows.ShadowDialog.getShownDialogs()
        .filter { it.isShowing }.map { it.window!!.decorView }

    private fun labels(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
}

val app: ZapisApp get() = RuntimeEnvironment.getApplication() as ZapisApp

/**
 * Lets WorkManager run its jobs in the test. Also empties FileProvider's static cache of roots,
 * which would otherwise keep an earlier test's files folder.
 */
fun testWorkManager() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
}

/** Meets the constraints of the queued jobs named [name] and waits until they have finished. */
fun runWork(name: String) {
    val work = WorkManager.getInstance(app)
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        ShadowLooper.idleMainLooper()
        val open = work.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }
        if (open.isEmpty()) return
        open.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        check(System.currentTimeMillis() < end) { "$name still ${open.map { it.state }}" }
        Thread.sleep(20)
    }
}

/** A recording as a recorder leaves it: bytes in the repository's new file, then registered. */
fun saved(kind: String, bytes: String = "bytes of a $kind", durationMs: Long? = null): Recording {
    val file = app.repository.newFile(kind)
    file.writeText(bytes)
    return app.repository.register(kind, file, durationMs)
}
