/*
 * Keeps voice-verify state in SharedPreferences: one failure time per message, stored under
 * "failure:" plus the id, and one rearm version. Each writer uses the core-ktx edit block, which
 * applies the change asynchronously.
 */
package video.pose.app.chat

import android.content.SharedPreferences
import androidx.core.content.edit

/** Device-local [VoiceVerifyLedger] in plain Android prefs: one failure timestamp per message id,
 *  plus the stored rearm version. */
class SharedPrefsVoiceVerifyLedger(private val prefs: SharedPreferences) : VoiceVerifyLedger {

    /**
     * The contains check makes a missing key read as null, so a stored 0L still counts as a
     * recorded failure.
     */
    override fun lastFailureAt(messageId: String): Long? =
        if (prefs.contains(FAILURE + messageId)) prefs.getLong(FAILURE + messageId, 0L) else null

    override fun recordFailure(messageId: String, atMs: Long) {
        prefs.edit { putLong(FAILURE + messageId, atMs) }
    }

    /**
     * Removes only this message's failure key and leaves the rearm version as it is.
     */
    override fun forget(messageId: String) {
        prefs.edit { remove(FAILURE + messageId) }
    }

    override fun rearmVersion(): Long? =
        if (prefs.contains(REARM_VERSION)) prefs.getLong(REARM_VERSION, 0L) else null

    override fun setRearmVersion(version: Long) {
        prefs.edit { putLong(REARM_VERSION, version) }
    }

    companion object {
        const val FILE = "pose-voice-verify"
        private const val FAILURE = "failure:"
        private const val REARM_VERSION = "rearmVersion"
    }
}
