/*
 * Moves account stamps from the receipt's source account id to its target account id after a
 * merge.
 */
package video.pose.app

internal fun mergeAccountStamps(
    database: video.pose.app.interval.PoseV2Database,
    merge: video.pose.app.account.AuthenticatedAnonymousMerge,
) {
    // Any failure is swallowed.
    runCatching {
        video.pose.app.album.AccountStamps.merge(
            database,
            merge.receipt.fromAccountId,
            merge.receipt.toAccountId,
        )
    }
}
