package video.pose.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the group awaiting a regenerate confirmation; [reset] runs only on [confirm]. */
class RegenerateConfirm(private val reset: (String) -> Unit) {
    var asking: String? by mutableStateOf<String?>(null)
        private set

    fun ask(group: String) { asking = group }

    fun confirm() {
        val group = asking ?: return
        // Cleared before reset runs, so a second confirm does nothing and the prompt closes even
        // if reset throws.
        asking = null
        reset(group)
    }

    fun cancel() { asking = null }
}
