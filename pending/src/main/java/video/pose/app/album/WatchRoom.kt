package video.pose.app.album

import video.pose.app.account.AccountState

/** The lifetime of a watch session for the given owner and selection;
 * null when either of them is missing. */
fun watchLifetimeOf(
    owner: String?,
    account: AccountState?,
    accountEpoch: Long,
    selection: Pair<String, Long>?,
): WatchLifetime? =
    if (owner != null && selection != null) {
        // A bound account uses its account id; otherwise the owner stands in.
        val accountId = (account as? AccountState.Bound)?.accountId ?: owner
        // For example, owner "u", an unbound or null account, selection ("s", 2) and epoch 5 give
        // WatchLifetime("s", 2, "u", "u", 5).
        WatchLifetime(selection.first, selection.second, owner, accountId, accountEpoch)
    } else {
        // A null account never leads here; only a missing owner or selection does.
        null
    }

/** Whether the lifetime has changed between the two observations. */
fun watchLifetimeMoved(
    seen: WatchLifetime?,
    now: WatchLifetime?,
): Boolean = seen != now
