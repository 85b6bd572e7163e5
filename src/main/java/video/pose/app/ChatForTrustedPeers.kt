/*
 * Reads the mount's transport peers from the trusted-peer table and turns each row, in query
 * order, into a TalkNearby with its device id and display name.
 */
package video.pose.app

import video.pose.app.media.originals.OriginalsMount
import video.pose.app.ui.talk.TalkNearby

internal suspend fun chatForTrustedPeers(mount: OriginalsMount): List<TalkNearby> =
    mount.db.trustedPeerDao().transportPeers().map { row ->
        TalkNearby(device = row.peerDeviceId, name = row.displayName)
    }
