/*
 * Gates the threads surface on one principal: enabledFor rebuilds the principal's namespace key
 * from its device and account ids, and requires an exact match with principalKey.
 */
package video.pose.app.album.threads

import video.pose.app.speech.SpeechPrincipal

/**
 * The threads capability gate: which principal, if any, the threads surface is assigned to, and
 * whether it is supported at all.
 */

data class ThreadCapability(val principalKey: String?, val supported: Boolean) {
    /** Enabled only for that exact principal (and only when supported). */
    fun enabledFor(p: SpeechPrincipal?): Boolean =
        supported && p != null && principalKey != null && principalKey == keyOf(p)

    companion object {
        // Disabled for every principal, since supported is false.
        val NONE = ThreadCapability(null, false)

        /** The thread namespace key of a principal. */
        fun keyOf(p: SpeechPrincipal): String = threadNamespace(p.deviceId, p.accountId)
    }
}
