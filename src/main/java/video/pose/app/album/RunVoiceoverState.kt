/*
 * Names four voiceover states, with ordinals following the declared order from DRAFT to FETCHED.
 */
package video.pose.app.album

enum class RunVoiceoverState { DRAFT, READY, SYNCED, FETCHED }
