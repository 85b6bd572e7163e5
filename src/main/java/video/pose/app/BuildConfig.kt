package video.pose.app

/** The build's flags, as Android's generated BuildConfig carries them; this build is the debug one. */
object BuildConfig {
    const val DEBUG = true
    const val VERSION_CODE = 1
}
