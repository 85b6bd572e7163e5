/*
 * Speech-recogniser port: start with a locale and event sink, stop, destroy.
 */
package video.pose.app.ui.media

import java.util.Locale

// Speech-recogniser port.
internal interface MediaRecogniser {
    fun start(locale: Locale, events: MediaSpeechEvents)
    fun stop()
    fun destroy()
}
