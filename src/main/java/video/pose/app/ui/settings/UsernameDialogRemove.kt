package video.pose.app.ui.settings

import video.pose.app.account.AccountResult

/** The remove action of the username dialog. */
internal suspend fun usernameDialogRemove(
    onRemove: suspend () -> AccountResult<Unit>,
): AccountResult<Unit> = onRemove()
