/*
 * Defines a fixed set of three sheet kinds, ordered as declared.
 */
package video.pose.app.ui.calls

enum class InCallSheet { MORE, MEMBERS, TRANSCRIPT }
