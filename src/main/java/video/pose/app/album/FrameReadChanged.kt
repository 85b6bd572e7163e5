/*
 * Illegal-state exception with a fixed message about frame read admission changing.
 */
package video.pose.app.album

class FrameReadChanged : IllegalStateException("frame read admission changed")
