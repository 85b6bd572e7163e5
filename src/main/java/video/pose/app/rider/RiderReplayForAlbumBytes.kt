package video.pose.app.rider

import video.pose.app.AppGraph
import video.pose.app.album.CopyKey
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayRun

/**
 * The kept bytes of [asset] for [run] from the headless album engine, keyed by the mount's device
 * and the run's session, run id and owner. Null when there is no engine.
 */
internal suspend fun AppGraph.readKeptBytes(
    mount: OriginalsMount,
    run: ReplayRun,
    asset: ReplayAsset,
): ByteArray? = albumEngineHeadless()
    ?.keptBytes(CopyKey(mount.deviceId, run.key.sessionId, run.key.runId, run.owner), asset)
