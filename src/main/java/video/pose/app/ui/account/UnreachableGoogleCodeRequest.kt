/*
 * Suspending two-string request that ignores its inputs and always answers
 * AccountResult.Unreachable.
 */
package video.pose.app.ui.account

import video.pose.app.account.AccountResult

private val unreachableGoogleCodeRequest: suspend (String, String) -> AccountResult.Unreachable = { _, _ -> AccountResult.Unreachable }
