/*
 * Runs the given removal action once and returns its result unchanged.
 */
package video.pose.app.ui.settings

import video.pose.app.account.AccountResult

suspend fun confirmRemoveFirst(
    onRemove: suspend () -> AccountResult<Unit>,
): AccountResult<Unit> {
    return onRemove()
}
