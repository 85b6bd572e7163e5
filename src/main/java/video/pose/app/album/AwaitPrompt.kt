/*
 * Suspends until one value is received from prompt, then discards that value.
 */
package video.pose.app.album

internal suspend fun ClipMetadataSync.awaitPrompt() {
        prompt.receive()
    }
