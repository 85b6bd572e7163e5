/*
 * Calls poke on the clip metadata sync and returns its result.
 */
package video.pose.app

import video.pose.app.album.ClipMetadataSync

internal fun AlbumPartsPoke(clipMetadataSync: ClipMetadataSync) =
    clipMetadataSync.poke()
