/*
 * Declares an exception type with no message, cause or fields of its own.
 */
package video.pose.app.rider

class ReplayCloudHandoff : Exception()
