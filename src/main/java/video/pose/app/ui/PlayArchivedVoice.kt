/*
 * Resolves an archived voice entry and plays it, stopping whenever the archive view no longer
 * matches the state captured when the request began. The captured values are the navigation
 * generation, namespace, account scope and provider epoch. The resolver and the player both
 * receive a check that combines playbackAdmitted with archiveHere over those values. Each outcome
 * except a successful play or a stale result sets a notice.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.AppGraph
import video.pose.app.album.archive.ArchiveContentPort
import video.pose.app.album.archive.ArchiveReader
import video.pose.app.album.archive.ArchiveVoiceResolver
import video.pose.app.album.archive.ArchiveVoiceResult
import video.pose.app.ui.archive.ArchiveTalkRow

internal suspend fun playArchivedVoice(
    port: ArchiveReader,
    namespace: String,
    row: ArchiveTalkRow,
    navGeneration: Int,
    accountScope: String,
    providerEpoch: Long,
    graph: AppGraph,
    playbackAdmitted: () -> Boolean,
    archiveNavGeneration: MutableState<Int>,
    archiveNamespace: MutableState<String?>,
    screen: MutableState<Screen>,
    archiveNotice: MutableState<String?>,
) {
    // The cast throws ClassCastException if the reader is not also an ArchiveContentPort.
    val resolver = ArchiveVoiceResolver(port as ArchiveContentPort)
    // The lambda goes to prepare as a check that holds only while playback is admitted and the
    // view still matches.
    val result = resolver.prepare(namespace, row.entryId) {
        playbackAdmitted() && archiveHere(
            graph,
            archiveNavGeneration,
            archiveNamespace,
            screen,
            navGeneration,
            namespace,
            accountScope,
            providerEpoch,
        )
    }
    // Rechecked after prepare returns, because the view can change during the suspension and a
    // late notice would land on another screen.
    val stillHere = archiveHere(
        graph,
        archiveNavGeneration,
        archiveNamespace,
        screen,
        navGeneration,
        namespace,
        accountScope,
        providerEpoch,
    )
    if (!stillHere) return
    when (result) {
        is ArchiveVoiceResult.Ready -> {
            val played = graph.archiveTalkPlayer().play(result) {
                playbackAdmitted() && archiveHere(
                    graph,
                    archiveNavGeneration,
                    archiveNamespace,
                    screen,
                    navGeneration,
                    namespace,
                    accountScope,
                    providerEpoch,
                )
            }
            if (!played) {
                archiveNotice.value = t(
                    "Backup voice could not play here.",
                    "备份语音无法在此播放。",
                )
            }
        }
        // A stale result ends silently, with no notice.
        ArchiveVoiceResult.Stale -> Unit
        is ArchiveVoiceResult.Missing -> {
            archiveNotice.value = t(
                "This voice is not included in the backup.",
                "此语音未包含在备份中。",
            )
        }
        is ArchiveVoiceResult.Corrupt -> {
            archiveNotice.value = t(
                "This archived voice cannot be read.",
                "这条备份语音无法读取。",
            )
        }
    }
}
