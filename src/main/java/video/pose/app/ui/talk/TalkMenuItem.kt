/*
 * Enumerates seven menu entries, QUOTE through DELETE, in declaration order.
 */
package video.pose.app.ui.talk

enum class TalkMenuItem { QUOTE, FORWARD, SHARE, INFO, SAVE, SELECT, DELETE }
