package video.pose.app.account

import android.content.Context

/**
 * Whether Google sign-in is usable on this device.
 *
 * Memoises the Play-Services presence probe for the process lifetime. [unsupported] additionally
 * hides sign-in for the rest of the process once the platform reports no workable provider.
 */
object GoogleSignInAvailability {
    /**
     * Null means not yet probed. Once set, it is reused until reset.
     */
    @Volatile private var services: Boolean? = null

    /** Sticky for the process lifetime: the platform reported this device has no workable Google
     *  sign-in provider ([GoogleIdTokens.Outcome.Unsupported]). */
    @Volatile var unsupported: Boolean = false
        private set

    fun available(context: Context): Boolean {
        // This is checked before the cache, so a cached positive probe cannot re-enable sign-in
        // after markUnsupported.
        if (unsupported) return false
        // Concurrent first calls may each run the probe. The last write wins.
        return services ?: GoogleIdTokens.playServicesAvailable(context.applicationContext).also { services = it }
    }

    /** Record that the platform reported this device has no workable Google sign-in provider. */
    fun markUnsupported() { unsupported = true }

    /** Pass a non-null [services] to pin availability (no probe is run); the default `null`
     *  re-arms the lazy probe. Also clears [unsupported]. */
    internal fun reset(services: Boolean? = null) {
        this.services = services
        this.unsupported = false
    }
}
