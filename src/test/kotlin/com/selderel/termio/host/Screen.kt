/*
 * Reads and drives the app's Compose UI without the Compose test rule. The init block registers
 * every ViewRootForTest as it is created, so a Screen made after the first composition misses that
 * window. nodes() walks the unmerged semantics trees of the attached roots, in registration order.
 * Every query waits through waitFor, which calls run repeatedly until its check holds or a
 * wall-clock timeout passes. Every action is followed by run(48), so its effect is composed before
 * the next step. settle must follow closing an activity before the next launch.
 */
package com.selderel.termio.host

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.selderel.termio.ui.terminal.AndroidTerminal
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock

/**
 * The app's screen as a person sees and touches it: the Compose semantics of its windows (the
 * activity, dialogs, popups), with Robolectric's main looper run in step with real time. Unlike the
 * Compose test rule, whose effect interceptor keeps every coroutine of the composition on the main
 * thread, it leaves the app's coroutines on the dispatchers they ask for, so the relay's event
 * streams read on IO threads as on a phone. Create it before the activity starts.
 */
class Screen {
    /**
     * Roots are only ever added; detached ones stay in the list and are skipped by the
     * isAttachedToWindow checks.
     */
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    /**
     * Weak keys let WebViews that are gone drop out; the set makes each page's load report happen
     * once.
     */
    private val loadedPages = Collections.newSetFromMap(WeakHashMap<WebView, Boolean>())

    init {
        // The callback is a static hook, so the Screen created last receives all new roots.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // The frame delay matches the 16 ms steps of run, so one frame falls due per step.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    /**
     * Pre-order, depth first, so list order is tree order: a parent comes before its children, and
     * an earlier root's nodes before a later root's.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun SemanticsNode.tag() = config.getOrNull(SemanticsProperties.TestTag)

    /**
     * A text field adds its current value to its labels, so hasText also finds typed text.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * True if this node or any of its ancestors carries the tag.
     */
    private fun SemanticsNode.within(tag: String): Boolean = tag() == tag || parent?.within(tag) == true

    /** Runs the app for [ms] milliseconds: its main looper, its clock, and the threads beside it. */
    fun run(ms: Long) {
        // From the first run on (the activity has started), frames come each 16 ms of the app's
        // clock, which only this moves on: an endless animation can't keep the looper from idling.
        ShadowChoreographer.setPaused(true)
        // At least one step: run(10) still advances 16 ms, and run(1000) takes 62 steps, which is
        // 992 ms.
        repeat((ms / 16).toInt().coerceAtLeast(1)) {
            // The real sleep gives coroutines on IO threads time that keeps pace with the app's
            // clock.
            Thread.sleep(16)
            ShadowSystemClock.advanceBy(Duration.ofMillis(16))
            // At most so many tasks a frame, so that work which keeps posting itself can't stall the run.
            val looper = shadowOf(Looper.getMainLooper())
            var tasks = 0
            // tasks++ < 2000 allows at most 2000 main-looper tasks per step.
            while (!looper.isIdle && tasks++ < 2000) looper.runOneTask()
            // As the Compose test rule does: lay out what the frame composed, whether or not the
            // view system's traversal has come round yet.
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            // Checked every step, so a page is reported within 16 ms of its URL being loaded.
            roots.filter { it.view.isAttachedToWindow }.forEach { reportLoadedPages(it.view) }
        }
    }

    /**
     * A WebView runs no script here: once one has loaded the terminal page, this tells the app so,
     * as the page's script does on a phone (`bridge('onPageLoaded')` in assets/xterm/terminal.html).
     */
    private fun reportLoadedPages(view: View) {
        // The WebView is reported only once its shadow has a loaded URL; add is true only the
        // first time, so onPageLoaded is called once per WebView.
        if (view is WebView && shadowOf(view).lastLoadedUrl != null && loadedPages.add(view)) {
            (shadowOf(view).getJavascriptInterface("AndroidTerminal") as? AndroidTerminal)?.onPageLoaded()
        }
        // Recurses through the whole view tree, because a WebView can sit at any depth.
        if (view is ViewGroup) for (i in 0 until view.childCount) reportLoadedPages(view.getChildAt(i))
    }

    /**
     * After the activity is closed: lets the frame it last asked for come and go (Compose's main
     * dispatcher outlives a test in Robolectric, and a frame still pending at the end would keep it
     * waiting for that frame in the next test), then lets frames run free for the next launch,
     * which Robolectric lays out before a first [run].
     */
    fun settle() {
        // 64 ms is four paused steps, enough for the pending frame to be drawn and its work
        // drained.
        run(64)
        ShadowChoreographer.setPaused(false)
    }

    fun waitFor(what: String, timeoutMs: Long = 20_000, ok: () -> Boolean) {
        // The deadline is wall-clock time, not the app's clock; each failed check costs a 48 ms
        // run, which is three steps.
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            // The message carries the whole screen dump as it stood at the timeout.
            if (System.currentTimeMillis() > end) throw AssertionError("not seen in ${timeoutMs / 1000} s: $what\n${dump()}")
            run(48)
        }
    }

    /**
     * has and hasText take a single snapshot without waiting; the waitFor variants below are the
     * polling forms.
     */
    fun has(tag: String) = nodes().any { it.tag() == tag }

    /**
     * Substring match: hasText("Sav") is true for a node showing "Save".
     */
    fun hasText(text: String) = nodes().any { node -> node.texts().any { it.contains(text) } }

    fun waitForTag(tag: String) = waitFor("tag $tag") { has(tag) }

    fun waitForText(text: String) = waitFor("text \"$text\"") { hasText(text) }

    private fun tagged(tag: String): SemanticsNode {
        waitForTag(tag)
        // With the tag on several nodes, the first in tree order wins, so the earliest-registered
        // window is preferred.
        return nodes().first { it.tag() == tag }
    }

    /** The text the tagged node and what it holds show. */
    fun text(tag: String): String = all(tagged(tag)).flatMap { it.texts() }.joinToString(" ")

    /**
     * Waits for the tag, then reads the node's own Disabled property, not that of an ancestor.
     */
    fun isEnabled(tag: String) = !tagged(tag).config.contains(SemanticsProperties.Disabled)

    /** The height the tagged node takes on the screen, in pixels. */
    fun height(tag: String): Int = tagged(tag).size.height

    /** Moves the tagged slider to [value]. */
    fun slide(tag: String, value: Float) {
        // Only a node with a SetProgress action works here; any other node makes checkNotNull
        // throw IllegalStateException.
        checkNotNull(tagged(tag).config.getOrNull(SemanticsActions.SetProgress)?.action)(value)
        run(48)
    }

    /** Taps the switch or button of the row that shows [text]: the first one after that text. */
    fun clickInRow(text: String) {
        val label = showing(text)
        // Starting at the label, takes the first node in tree order that has OnClick: the label
        // itself if it is clickable, otherwise the first clickable node after it.
        click(nodes().dropWhile { it.id != label.id }.first { it.config.getOrNull(SemanticsActions.OnClick) != null })
    }

    /** The node itself or the nearest element around it that can be tapped. */
    private fun SemanticsNode.clickable(): SemanticsNode? =
        if (config.getOrNull(SemanticsActions.OnClick) != null) this else parent?.clickable()

    private fun click(node: SemanticsNode) {
        // Walks up to the nearest ancestor with OnClick; with none, throws and lists the node's
        // texts.
        checkNotNull(node.clickable()?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "nothing to tap at ${node.texts()}" }()
        run(48)
    }

    /** Taps the tagged node (or the clickable element holding it), wherever it is scrolled. */
    fun click(tag: String) = click(tagged(tag))

    /** The last element that shows [text] (a dialog's button lies above the screen behind it). */
    private fun showing(text: String): SemanticsNode {
        waitForText(text)
        val nodes = nodes()
        // An exact match is preferred, taking the last in tree order; failing that, the last node
        // containing the text. With "Delete" on both a screen and its dialog, the dialog's root
        // registered later, so its button is chosen.
        return nodes.lastOrNull { node -> node.texts().any { it == text } } ?: nodes.last { node -> node.texts().any { it.contains(text) } }
    }

    fun clickText(text: String) = click(showing(text))

    /** Whether the element showing [text] can be tapped now. */
    fun isTextEnabled(text: String): Boolean =
        showing(text).clickable()?.config?.contains(SemanticsProperties.Disabled) == false

    /** The text field [key] names: by its test tag (on it or around it), or by the label or hint it shows. */
    private fun field(key: String): SemanticsNode? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsActions.SetText) != null && (node.within(key) || all(node).any { key in it.texts() })
    }

    fun type(key: String, text: String) {
        waitFor("text field $key") { field(key) != null }
        // Looked up again after waitFor, since the node list is rebuilt on every call.
        val field = field(key)!!
        // Typing appends: a field showing "ab" given "c" is set to "abc".
        val before = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        checkNotNull(field.config[SemanticsActions.SetText].action)(AnnotatedString(before + text))
        run(48)
    }

    fun clear(key: String) {
        // clear does not wait: with no matching field, checkNotNull throws IllegalStateException
        // at once.
        checkNotNull(field(key)?.config?.get(SemanticsActions.SetText)?.action)(AnnotatedString(""))
        run(48)
    }

    /** What the screen shows, one line per node with a test tag or text, indented by depth. */
    fun dump(): String = buildString {
        fun walk(node: SemanticsNode, indent: String) {
            val tag = node.tag()
            val texts = node.texts().filter { it.isNotEmpty() }
            val shown = texts.isNotEmpty() || tag != null
            // A node tagged "save" that shows "Save" and "Now" prints as "[save] Save | Now".
            if (shown) appendLine(indent + listOfNotNull(tag?.let { "[$it]" }, texts.joinToString(" | ").ifEmpty { null }).joinToString(" "))
            // Children of a node with neither tag nor text keep the parent's indent, so only
            // printed nodes add depth.
            node.children.forEach { walk(it, if (shown) "$indent  " else indent) }
        }
        roots.filter { it.view.isAttachedToWindow }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode, "") }
    }
}
