package video.pose.app.chat

import android.media.AudioManager

// True for permanent and transient focus loss; a loss that allows
// ducking does not count.
fun isTalkFocusLoss(
    change: Int,
): Boolean {
    // Focus gains and every other value also return false.
    return (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) ||
        (change == AudioManager.AUDIOFOCUS_LOSS)
}
