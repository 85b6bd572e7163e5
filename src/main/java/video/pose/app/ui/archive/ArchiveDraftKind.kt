/*
 * Names the five kinds that each draft row carries in its kind field.
 */
package video.pose.app.ui.archive

enum class ArchiveDraftKind { TEXT, VOICE, VOICEOVER, IMPORT, DEMO }
