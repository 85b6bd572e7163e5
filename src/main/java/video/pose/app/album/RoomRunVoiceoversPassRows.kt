/*
 * A suspending two-argument step that returns the row list unchanged and does not use its second
 * argument.
 */
package video.pose.app.album

internal class RoomRunVoiceoversPassRows : suspend (List<RunVoiceoverRow>, Any?) -> List<RunVoiceoverRow> {
    override suspend fun invoke(a: List<RunVoiceoverRow>, b: Any?): List<RunVoiceoverRow> = a
}
