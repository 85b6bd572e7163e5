package video.pose.core.rider

import video.pose.core.internet.MediaSyncBackend
import video.pose.core.model.MediaAsset
import video.pose.core.transfer.TransferEngine
import video.pose.core.transfer.TransferOutcome

/** Pulls an asset from the cloud backend through the transfer engine. */
internal suspend fun TransferEngine.transferFromCloudPlan(
    asset: MediaAsset,
    backend: MediaSyncBackend,
    listener: TransferEngine.ProgressListener,
): TransferOutcome = transferFromCloud(
    asset,
    { offset, length ->
        backend.download(asset.cameraId, asset.assetId, offset, length)
    },
    listener,
)
