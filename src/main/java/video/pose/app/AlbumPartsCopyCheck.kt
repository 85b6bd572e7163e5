package video.pose.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.account.AccountState
import video.pose.app.account.metadataAccountId
import video.pose.app.album.AccountStamps
import video.pose.app.album.ClipKey
import video.pose.app.album.CopyKey
import video.pose.app.album.OfflineAlbumClips
import video.pose.app.media.originals.OriginalsMount

/**
 * True when the clip was not listed by the channel walk and its copy belongs to
 * another account than the current metadata account.
 */
suspend fun AlbumPartsCopyCheck(
    key: CopyKey,
    clips: OfflineAlbumClips,
    mount: OriginalsMount,
    graph: AppGraph,
): Boolean {
    // A clip listed by the channel walk always returns false, without reading the database.
    if (clips.listedByChannelWalk(ClipKey(key.sessionId, key.runId))) return false
    // The stamp lookup reads mount.db on the IO dispatcher.
    return withContext(Dispatchers.IO) { AccountStamps.otherAccountCopy(
        mount.db,
        mount.deviceId,
        key,
        graph.account.state.value.metadataAccountId,
    ) }
}
