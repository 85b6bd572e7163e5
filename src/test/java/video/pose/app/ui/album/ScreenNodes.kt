package video.pose.app.ui.album

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The node of the window under [decor] whose text holds [text] (and passes [also]): the main looper and its frames
 * run until it shows, for at most 10 s, or once when not [wait] (null when it isn't there).
 */
internal fun node(decor: View, text: String, wait: Boolean = true, also: (SemanticsNode) -> Boolean = { true }): SemanticsNode? {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Robolectric draws nothing, so the layout that a draw would run is run here.
        root(decor)?.measureAndLayoutForTest()
        root(decor)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true)
            ?.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } && also(n) }
            ?.let { return it }
        if (!wait) return null
        check(System.currentTimeMillis() < end) { "no node with $text" }
        Thread.sleep(10)
    }
}

internal fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!()

/** Runs the main looper until [done] holds, for at most 10 s. */
internal fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

private fun root(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::root)
