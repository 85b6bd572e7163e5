/*
 * Remote access to mark audio for a speech principal. stage takes a run mark row and returns a
 * Boolean. read returns one mark's audio bytes, found by run key, mark id and MarkAudio, or null.
 */
package video.pose.app.album.annotation

import video.pose.app.album.MarkAudio
import video.pose.app.album.RunKey
import video.pose.app.album.RunMarkRow
import video.pose.app.speech.SpeechPrincipal

interface AnnotationAudioRemote {
    suspend fun stage(row: RunMarkRow, principal: SpeechPrincipal): Boolean
    suspend fun read(key: RunKey, markId: String, audio: MarkAudio, principal: SpeechPrincipal): ByteArray?
}
