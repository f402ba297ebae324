/*
 * Test helper: opens MainActivity as the launcher or a notification would, and reads, taps and
 * types on its Compose screen through the semantics tree.
 */
package com.zalretro.zapis

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalretro.zapis.data.Recording
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

class Screen(extras: Map<String, String> = emptyMap()) {
    val activity: MainActivity = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .setAction(Intent.ACTION_MAIN)
        .apply { extras.forEach { (k, v) -> putExtra(k, v) } }
        .let { Robolectric.buildActivity(MainActivity::class.java, it).setup().get() }

    init { idle() }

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

    /** Types into the text field labelled [label]. */
    fun type(label: String, text: String) {
        val node = nodes(merged = false)
            .first { it.config.getOrNull(SemanticsActions.SetText) != null && all(it).any { n -> label in labels(n) } }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    private fun nodes(merged: Boolean = true): List<SemanticsNode> = (dialogs() + activity.window.decorView)
        .flatMap { roots(it) }
        .flatMap { all(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun dialogs(): List<View> = org.robolectric.shadows.ShadowDialog.getShownDialogs()
        .filter { it.isShowing }.map { it.window!!.decorView }

    private fun labels(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
}

val app: ZapisApp get() = RuntimeEnvironment.getApplication() as ZapisApp

/** Lets WorkManager run its jobs in the test, on the calling thread where it can. */
fun testWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
)

/** Meets the constraints of the queued job [name] and waits until it has finished. */
fun runWork(name: String): WorkInfo {
    val work = WorkManager.getInstance(app)
    val id = work.getWorkInfosForUniqueWork(name).get().first { !it.state.isFinished }.id
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        ShadowLooper.idleMainLooper()
        val info = work.getWorkInfoById(id).get()!!
        if (info.state.isFinished) return info
        check(System.currentTimeMillis() < end) { "$name still ${info.state}" }
        Thread.sleep(20)
    }
}

/** A recording as a recorder leaves it: bytes in the repository's new file, then registered. */
fun saved(kind: String, bytes: String = "bytes of a $kind", durationMs: Long? = null): Recording {
    val file = app.repository.newFile(kind)
    file.writeText(bytes)
    return app.repository.register(kind, file, durationMs)
}
