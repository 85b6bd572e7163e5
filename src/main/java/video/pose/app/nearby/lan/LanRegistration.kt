package video.pose.app.nearby.lan

/**
 * The service registration we currently hold.
 *
 * Synchronized, so the code that registers or drops the registration and the failure callback agree on it.
 */
class LanRegistration<T : Any> {
	private var held: T? = null

	@Synchronized fun hold(registration: T) {
		held = registration
	}

	@Synchronized fun current(): T? = held

	/** Drops [registration] if it is the one we hold; returns whether it was. */
	@Synchronized fun failed(registration: T): Boolean =
		if (held === registration) {
			// Compared by identity, so a late failure from a replaced registration leaves the
			// newer one held.
			held = null
			true
		} else {
			false
		}

	/** Forget the held registration outright. */
	@Synchronized fun clear() {
		held = null
	}
}
