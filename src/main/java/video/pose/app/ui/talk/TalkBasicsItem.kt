/*
 * Enumerates four fixed item kinds: REACT, COPY, EDIT and PIN.
 */
package video.pose.app.ui.talk

enum class TalkBasicsItem { REACT, COPY, EDIT, PIN }
