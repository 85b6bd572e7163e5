package video.pose.core.rider

import video.pose.core.model.MediaAsset
import video.pose.core.transfer.DataSession
import video.pose.core.transfer.TransferEngine
import video.pose.core.transfer.TransferOutcome

/** Transfers an asset over a peer's data session. */
internal suspend fun TransferEngine.transferData(
    session: DataSession,
    asset: MediaAsset,
    listener: TransferEngine.ProgressListener,
): TransferOutcome = transfer(session, asset, listener)
