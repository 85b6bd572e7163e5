package video.pose.app.ui.account

import video.pose.app.account.GoogleIdTokens

/**
 * Takes nothing and always returns GoogleIdTokens.Outcome.Unsupported, with no suspension point
 * inside.
 */
private val unsupportedGoogleToken: suspend () -> GoogleIdTokens.Outcome.Unsupported = { GoogleIdTokens.Outcome.Unsupported }
