package video.pose.app.ui.account

import video.pose.app.account.AccountResult

/**
 * Suspending two-string port; its inputs go unread and it always answers
 * AccountResult.Unreachable.
 */
private val unreachableRegister: suspend (String, String) -> AccountResult.Unreachable = { _, _ -> AccountResult.Unreachable }
