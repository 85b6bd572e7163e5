/*
 * Answers AccountResult.Unreachable for any three strings, never suspending despite its suspend
 * type.
 */
package video.pose.app.ui.account

import video.pose.app.account.AccountResult

private val unreachablePasswordRecover: suspend (String, String, String) -> AccountResult.Unreachable = { _, _, _ -> AccountResult.Unreachable }
