package video.pose.app.calls

import android.content.Intent

/** Carries the screen consent `resultCode` together with its Intent. */
class IntentConsent(val resultCode: Int, val data: Intent) : ScreenConsent
