/*
 * Bundles the talk settings a screen shows: each current value sits beside a callback that takes
 * the new value. Every callback defaults to a no-op, so callers supply only the pairs they use.
 */
package video.pose.app.ui.settings

import video.pose.app.chat.TalkRoutePreference
import video.pose.app.ui.talk.TalkRouteDevice

/**
 * Holds values and callbacks only; nothing here calls a callback or changes a value, so showing a
 * new value needs a new instance.
 */
class TalkSettings(
    val listen: Boolean = false,
    val onListen: (Boolean) -> Unit = {},
    val routePreference: TalkRoutePreference = TalkRoutePreference.HEADSET_IF_CONNECTED,
    val routeDevice: TalkRouteDevice? = null,
    val onRoute: (TalkRoutePreference) -> Unit = {},
    val gain: Float = 1.0f,
    val onGain: (Float) -> Unit = {},
    val readAloud: Boolean = false,
    val onReadAloud: (Boolean) -> Unit = {},
    val muteWhileRecording: Boolean = false,
    val onMuteWhileRecording: (Boolean) -> Unit = {},
    val notify: Boolean = true,
    val onNotify: (Boolean) -> Unit = {},
    val mentionNotify: Boolean = true,
    val onMentionNotify: (Boolean) -> Unit = {},
    val shareRead: Boolean? = null,
    val onShareRead: (Boolean) -> Unit = {},
    val notificationsBlocked: Boolean = false,
    val onOpenNotificationSettings: () -> Unit = {},
    val translate: Boolean = true,
    val onTranslate: (Boolean) -> Unit = {},
    val denoise: Boolean = true,
    val onDenoise: (Boolean) -> Unit = {},
)
