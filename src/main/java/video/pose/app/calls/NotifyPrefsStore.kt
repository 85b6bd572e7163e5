package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Remote push-notification prefs with revision-checked writes. load() fetches;
 * mutations PUT with the loaded revision and, on `stale_revision`, refetch and
 * retry once. Going offline during a write leaves [failed] true.
 */
class NotifyPrefsStore(private val remote: CallsRemote, private val scope: CoroutineScope) {
    private val _prefs = MutableStateFlow<NotifyPrefs?>(null)
    val prefs: StateFlow<NotifyPrefs?> = _prefs.asStateFlow()
    private val _failed = MutableStateFlow(false)
    val failed: StateFlow<Boolean> = _failed.asStateFlow()

    fun load() {
        scope.launch {
            // A failed fetch sets [failed] only while nothing is cached; already loaded prefs stay
            // shown without an error.
            when (val r = remote.notifyPrefs()) {
                is CallReply.Ok -> { _prefs.value = r.value; _failed.value = false }
                else -> _failed.value = _prefs.value == null
            }
        }
    }

    fun setGlobalMode(mode: String) = changeGlobal { it.copy(mode = mode) }
    fun setDnd(dnd: Dnd?) = changeGlobal { it.copy(dnd = dnd) }

    // The edit is applied to the prefs whose revision is sent, and again to the refetched prefs
    // after a stale_revision, so the other global settings are never sent stale.
    private fun changeGlobal(edit: (GlobalNotify) -> GlobalNotify) = write(edit, null)

    fun setChannelMode(group: String, mode: String?) = write(null, group to mode)

    /** One write with a single retry after re-fetch on stale_revision. */
    private fun write(global: ((GlobalNotify) -> GlobalNotify)?, channel: Pair<String, String?>?) {
        scope.launch {
            // If nothing is cached and the fetch fails, the write is dropped and [failed] is left
            // unchanged.
            var base = _prefs.value ?: (remote.notifyPrefs() as? CallReply.Ok)?.value
                ?: return@launch
            // At most two PUTs; a second stale_revision refetches, then ends silently.
            repeat(2) {
                when (val r = remote.putNotifyPrefs(base.revision, global?.invoke(base.global), channel)) {
                    is CallReply.Ok -> {
                        _prefs.value = r.value; _failed.value = false
                        return@launch
                    }
                    is CallReply.Refused -> {
                        // stale_revision: refetch and retry with the fresh revision.
                        if (r.code == "stale_revision") {
                            base = (remote.notifyPrefs() as? CallReply.Ok)?.value
                                ?: return@launch
                        } else return@launch
                    }
                    // Only Offline sets [failed]; other refusals leave it as it was.
                    CallReply.Offline -> { _failed.value = true; return@launch }
                }
            }
        }
    }

    /** Mode currently in effect for a channel (its override, else global). */
    fun modeFor(group: String): String? = _prefs.value?.let { p ->
        p.channels[group]?.mode ?: p.global.mode
    }
}
