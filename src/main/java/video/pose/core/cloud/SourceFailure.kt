/*
 * An exception that carries only a message, with no cause.
 */
package video.pose.core.cloud

class SourceFailure(message: String) : Exception(message)
