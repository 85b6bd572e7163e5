package video.pose.app

import android.content.Intent
import android.os.Bundle

internal fun shouldOfferSharedIntent(intent: Intent?, savedInstanceState: Bundle?): Boolean {
    // A restored activity has already handled its intent.
    if (savedInstanceState != null || intent == null) return false
    // Infix and binds tighter than !=, so this reads (flags and FLAG) != 0.
    val consumed = intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
    return !consumed
}
