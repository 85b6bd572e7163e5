/*
 * Collects a connectivity flow and calls networkReturned when true follows false.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.Flow

internal suspend fun ClipMetadataSync.watchNetwork(flow: Flow<Boolean>) {
        // Starting at null means an initial true never counts as a return.
        var last: Boolean? = null
        flow.collect { up ->
            if (up && last == false) networkReturned() // offline→online transition
            last = up
        }
    }
