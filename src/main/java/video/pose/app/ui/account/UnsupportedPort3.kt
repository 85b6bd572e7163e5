package video.pose.app.ui.account

import video.pose.app.account.GoogleIdTokens

/**
 * Takes no input and always answers GoogleIdTokens.Outcome.Unsupported.
 */
private val unsupportedPort3: suspend () -> GoogleIdTokens.Outcome.Unsupported = { GoogleIdTokens.Outcome.Unsupported }
