/*
 * Enumerates eight link states as plain constants, from SELF to UNKNOWN.
 */
package video.pose.app.ui.home

enum class Link { SELF, LOCAL, PAIRED, ACCOUNT, ACCOUNT_PENDING, FINISHING_PAIRING, WAITING_SIGN_IN, UNKNOWN }
