package video.pose.app.album

import video.pose.core.pairing.AccountPairing

/** True when [owner] is this device, is readable, or is a listed peer whose row is not a
 * revoked account exchange. */
fun listedOwner(
    self: String,
    owner: String?,
    rows: List<AlbumPeer>,
    readable: Set<String>,
): Boolean = owner == self || owner in readable || rows.any {
    // A listed row counts when it is not revoked, or when it is revoked but is not an account
    // exchange.
    it.peerDeviceId == owner &&
        (it.revokedAt == null || !AccountPairing.isAccountExchange(it.exchangeId))
}

/** True when [owner] is set and, unless logged in, no revoked account-exchange row names it. */
fun serverListedOwner(
    owner: String?,
    loggedIn: Boolean,
    rows: List<AlbumPeer>,
): Boolean = owner != null && (loggedIn || rows.none {
    // Only a revoked account-exchange row for this owner hides it, and being logged in overrides
    // that.
    it.peerDeviceId == owner &&
        it.revokedAt != null &&
        AccountPairing.isAccountExchange(it.exchangeId)
})

/** A walk is needed when the selection changed or has not been walked yet. */
fun selectionNeedsWalk(previous: String?, now: String?, walked: String?): Boolean =
    now != null && (previous != null && now != previous || now != walked)
