package video.pose.app.album

import kotlinx.coroutines.delay

// Waits, then pokes right away if the app is still in the foreground.
private suspend fun ClipMetadataSync.pokeAfterDelay(wait: Long) {
        // Cancellation during the wait throws here, skipping the foreground check and poke.
        delay(wait)
        if (foreground()) pokeNow()
    }
