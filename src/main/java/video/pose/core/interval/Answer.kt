/*
 * Three possible outcomes for an answer: recorded, deferred, or refused.
 */
package video.pose.core.interval

enum class Answer { RECORDED, LATER, REFUSED }
