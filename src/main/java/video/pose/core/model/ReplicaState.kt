/*
 * Lists the seven states a replica can be in, including verification outcomes.
 */
package video.pose.core.model

enum class ReplicaState { EMPTY, IN_PROGRESS, PAUSED, VERIFYING, COMPLETE, VERIFY_FAILED, WAITING_SOURCE }
