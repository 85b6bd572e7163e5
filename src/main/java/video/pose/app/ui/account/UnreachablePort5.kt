package video.pose.app.ui.account

import video.pose.app.account.AccountResult

/**
 * Two-argument port; every call yields Unreachable whatever is passed.
 */
private val unreachablePort5: suspend (String, String) -> AccountResult.Unreachable = { _, _ -> AccountResult.Unreachable }
