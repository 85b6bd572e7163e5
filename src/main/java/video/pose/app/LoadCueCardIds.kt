package video.pose.app

import video.pose.app.account.metadataAccountId
import video.pose.app.album.AccountStamps
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.speech.SpeechPrincipal

/**
 * Ids of [mount]'s cue cards that are not shared and whose sync row is
 * neither dirty under the marked principal nor already synced under the
 * current account stamp, and whose own stamp is not the current one.
 */
internal suspend fun loadCueCardIds(
    mount: OriginalsMount,
    graph: AppGraph,
    markPrincipal: () -> SpeechPrincipal?,
): Set<String> {
    // Loaded once so every card is compared against the same current stamp.
    val stamps =
        AccountStamps.load(mount.db, mount.deviceId, graph.account.state.value.metadataAccountId)
    // Read once; all cards are judged against this single principal snapshot.
    val currentPrincipal = markPrincipal()
    return mount.db.cueCardDao()
        .cards(mount.deviceId)
        .filter { card ->
            // Shared cards are never included.
            if (card.sharedValueJson != null) return@filter false
            val row = mount.db.clipMetadataDao().sync(mount.deviceId, "account", "cues", "cue:${card.id}")
            // Awaiting sync under the marked principal and binding version.
            val dirty =
                currentPrincipal != null &&
                    row != null &&
                    row.dirty &&
                    row.principalAccount == currentPrincipal.accountId &&
                    row.principalBindingVersion == currentPrincipal.bindingVersion
            // With no current stamp, no row counts as synced.
            val synced = row != null && !row.dirty && row.seq > 0 && stamps.current != null && row.principalAccount == stamps.current
            // A null current stamp skips the stamp check, so such cards stay unless dirty.
            !dirty && !synced && (stamps.current == null || stamps.stamp("cue", card.id) != stamps.current)
        }.map { it.id }
        .toHashSet()
}
