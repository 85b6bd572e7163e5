package video.pose.app.chat

import android.content.Intent
import kotlinx.coroutines.flow.StateFlow

// UI to the service: exposes connection, playback and listening state and issues talk commands.
interface TalkServiceController {
    val connectionActive: StateFlow<Boolean>
    val playbackActive: StateFlow<Boolean>
    // Current input capture only.
    val listening: StateFlow<Boolean>
    val routeLabel: StateFlow<String>
    // Starts/stops capture by user request.
    fun toggleTalk(): Boolean
    fun stopListening()
    fun activityIntent(): Intent
    /**
     * Returns true unless an implementation overrides it, so implementers need not define it.
     */
    val voiceSendable: Boolean get() = true
}
