/*
 * IllegalStateException with a fixed message, thrown to report that an account attempt was
 * retired.
 */
package video.pose.app.chat.state

class StaleAccountAttempt : IllegalStateException("account attempt retired")
