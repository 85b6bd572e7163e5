package video.pose.app.ui.account

import video.pose.app.account.AccountResult

/** Port that always answers [AccountResult.Unreachable]. */
private val unreachableRecoveryCodeRequest: suspend (String, String) -> AccountResult.Unreachable = { _, _ -> AccountResult.Unreachable }
