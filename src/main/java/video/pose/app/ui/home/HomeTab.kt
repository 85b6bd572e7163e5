/*
 * Enumerates five home tabs; their ordinals follow declaration order from PEOPLE.
 */
package video.pose.app.ui.home

enum class HomeTab { PEOPLE, RECORD, MEDIA, TALK, SUMMARY }
