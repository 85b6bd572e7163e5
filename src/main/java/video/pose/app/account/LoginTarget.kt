package video.pose.app.account

import java.text.Normalizer

/**
 * Which account a sign-in was for: the email or username the user typed, or [SERVER]
 * when the server decides.
 */
data class LoginTarget(val kind: String, val value: String) {

    /**
     * Whether [account] carries the target email, as its primary or one of its other
     * emails. Targets that are not an email always match.
     */
    fun names(account: AccountState.Bound): Boolean =
        kind != EMAIL ||
                account.email.equals(value, ignoreCase = true) ||
                account.otherEmails.any { it.equals(value, ignoreCase = true) }

    /**
     * Whether the sign-in landed in [account]: an email target by [names], a username
     * target by the account's normalized username. Any other target never does.
     */
    fun landedIn(account: AccountState.Bound): Boolean = when (kind) {
        EMAIL -> names(account)
        // Both sides go through username() and are compared by data-class equality, so " Bob "
        // typed matches a stored "bob".
        USERNAME -> account.username?.let(Companion::username) == this
        else -> false
    }

    companion object {
        const val EMAIL = "email"
        const val USERNAME = "username"
        const val SERVER = "server"

        /**
         * Only trimmed and lowercased, without NFKC; names() compares ignoring case anyway.
         */
        fun email(raw: String) = LoginTarget(EMAIL, raw.trim().lowercase())

        /** Trimmed, NFKC-normalized and lowercased. */
        fun username(raw: String) = LoginTarget(
            USERNAME,
            Normalizer.normalize(raw.trim(), Normalizer.Form.NFKC).lowercase(),
        )

        /**
         * A SERVER target passes names() for every account, but landedIn() is always false for it.
         */
        val SERVER_RESOLVED = LoginTarget(SERVER, "")

        /** The target of a form that accepts either: an `@` means email. */
        fun identifier(raw: String) =
            if ('@' in raw.trim()) email(raw) else username(raw)
    }
}
