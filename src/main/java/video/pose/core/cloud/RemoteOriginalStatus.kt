/*
 * Lists the seven states a remote original can be in.
 */
package video.pose.core.cloud

enum class RemoteOriginalStatus { RETIRED, UNKNOWN, REGISTERED, VERIFIED, OBJECT_MISSING, MISMATCH, CONFLICT }
