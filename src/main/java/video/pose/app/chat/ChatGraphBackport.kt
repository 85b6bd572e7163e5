/*
 * Declares an empty class in the chat package, with no state or members.
 */
package video.pose.app.chat

class ChatGraphBackport {
}
