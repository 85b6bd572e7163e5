@file:JvmName("AccountStateKt")

package video.pose.app.account

/** Logged in by email or by username. */
val AccountState.Bound.loggedIn: Boolean get() = email != null || username != null
val AccountState.Bound.signInLabel: String? get() = email ?: username?.let { "@$it" }
val AccountState.loggedIn: Boolean get() = (this as? AccountState.Bound)?.loggedIn == true

/** The bound account's id, or null when not bound. */
val AccountState.metadataAccountId: String? get() = (this as? AccountState.Bound)?.accountId
