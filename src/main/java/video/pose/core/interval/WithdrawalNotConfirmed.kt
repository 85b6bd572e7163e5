/*
 * A subtype of IllegalStateException, so existing IllegalStateException handlers also catch it.
 */
package video.pose.core.interval

class WithdrawalNotConfirmed(message: String) : IllegalStateException(message)
