package video.pose.app.ui.settings

import video.pose.app.account.AccountResult
import video.pose.app.account.AccountState
import video.pose.app.account.CodeSent
import video.pose.app.account.PhoneReset
import video.pose.app.ui.PhoneNames
import video.pose.app.ui.account.GoogleLinkActions

/**
 * The account sheet's live wiring, bundled into one object. Every action defaults to a stub
 * that reports the account as unreachable.
 */
class AccountSettings(
    val state: AccountState = AccountState.Unknown,
    /** id → display name. */
    val phoneName: (String) -> String = PhoneNames::of,
    /** An unbound phone's way back in. */
    val onLogIn: () -> Unit = {},
    val onSetName: suspend (String) -> AccountResult<Unit> = { AccountResult.Unreachable },
    val onSetPassword: suspend (String, String?) -> AccountResult<Unit> = { _, _ -> AccountResult.Unreachable },
    val onRemovePassword: suspend () -> AccountResult<Unit> = { AccountResult.Unreachable },
    val onSetUsername: suspend (String, String?) -> AccountResult<Unit> = { _, _ -> AccountResult.Unreachable },
    val onRemoveUsername: suspend () -> AccountResult<Unit> = { AccountResult.Unreachable },
    val onCheckLogout: suspend () -> PhoneReset.Facts = { PhoneReset.Facts() },
    val onResetPhone: suspend () -> PhoneReset.Outcome = { PhoneReset.Outcome.Failed(AccountResult.Unreachable) },
    val onLogoutPhone: suspend () -> PhoneReset.Outcome = { PhoneReset.Outcome.Failed(AccountResult.Unreachable) },
    val onRequestConfirmCode: suspend (String) -> AccountResult<CodeSent> = { AccountResult.Unreachable },
    val onResetAccount: suspend (String) -> AccountResult<Unit> = { AccountResult.Unreachable },
    val onCloseAccount: suspend (String) -> AccountResult<Unit> = { AccountResult.Unreachable },
    val onRemoveDevice: suspend (String) -> AccountResult<AccountState.Bound> = { AccountResult.Unreachable },
    /** Google-linking actions, or null when there are none. */
    val google: GoogleLinkActions? = null,
    /** Step 1 of the private-email flow: register the new address and send its confirmation code. */
    val onRequestAddEmailCode: suspend (String, String) -> AccountResult<CodeSent> = { _, _ -> AccountResult.Unreachable },
    /** Step 2: confirm the code and bind the address. */
    val onAddEmail: suspend (String, String) -> AccountResult<Unit> = { _, _ -> AccountResult.Unreachable },
    val onRemoveEmail: suspend (String) -> AccountResult<Unit> = { AccountResult.Unreachable },
)
