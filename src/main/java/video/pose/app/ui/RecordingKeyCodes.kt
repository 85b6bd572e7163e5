package video.pose.app.ui

import android.os.Build
import android.view.KeyEvent

private val SHUTTER_KEY_CODES = setOf(
    KeyEvent.KEYCODE_VOLUME_DOWN,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_CAMERA,
    KeyEvent.KEYCODE_HEADSETHOOK,
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    KeyEvent.KEYCODE_MEDIA_PLAY,
)

/** VOLUME_UP is always accepted; the shutter key set applies only when [external] is true. */
fun isRecordingKey(keyCode: Int, external: Boolean): Boolean =
    keyCode == KeyEvent.KEYCODE_VOLUME_UP || (external && keyCode in SHUTTER_KEY_CODES)

/**
 * InputDevice.isExternal exists only from API 29 (Q); older devices always count as not external
 * here.
 */
fun KeyEvent.fromExternalDevice(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && device?.isExternal == true
