package video.pose.app.account

/** Account state; [Unknown] until it has been resolved. */
sealed interface AccountState {
    /**
     * Unlike Unbound, this state keeps refreshOnceEnrolled refreshing after each reconnect.
     */
    data object Unknown : AccountState

    /** No account: the device is signed out. */
    data object Unbound : AccountState

    /**
     * Email and username may both be null; such an account is Bound but not loggedIn.
     */
    data class Bound(
        val email: String?,
        val accountId: String,
        val hasPassword: Boolean,
        /** Account camera ids. */
        val devices: List<String>,
        /** Camera ids of the account. */
        val cameras: Set<String>,
        /** Account-bound pairing offers. */
        val pairings: List<AccountPairingOffer> = emptyList(),
        val name: String? = null,
        /** Linked Google account email (null = none linked). */
        val google: String? = null,
        /** Further account emails besides [email]. */
        val otherEmails: List<String> = emptyList(),
        /** Account username (null = none). */
        val username: String? = null,
    ) : AccountState
}

/** Logged in by email or by username. */
val AccountState.Bound.loggedIn: Boolean get() = email != null || username != null
val AccountState.Bound.signInLabel: String? get() = email ?: username?.let { "@$it" }
val AccountState.loggedIn: Boolean get() = (this as? AccountState.Bound)?.loggedIn == true

/** The bound account's id, or null when not bound. */
val AccountState.metadataAccountId: String? get() = (this as? AccountState.Bound)?.accountId
