/*
 * Two unverified signature states, told apart by whether a key is held.
 */
package video.pose.app.album.archive

enum class ArchiveVoiceSignature {
    UNVERIFIED_KEY_HELD,

    UNVERIFIED_MISSING_KEY,
}
