/*
 * Takes three strings, ignores them, and always returns AccountResult.Unreachable.
 */
package video.pose.app.ui.account

import video.pose.app.account.AccountResult

private val unreachableGoogleSignIn: suspend (String, String, String) -> AccountResult.Unreachable = { _, _, _ -> AccountResult.Unreachable }
