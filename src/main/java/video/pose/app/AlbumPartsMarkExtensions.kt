/*
 * Hands the run mark rows to the room video comments store and returns its map of JSON extension
 * objects, keyed by lists of strings.
 */
package video.pose.app

import kotlinx.serialization.json.JsonObject
import video.pose.app.album.RunMarkRow
import video.pose.app.album.threads.RoomVideoComments

suspend fun AlbumPartsMarkExtensions(
    rows: List<RunMarkRow>,
    videoComments: RoomVideoComments,
): Map<List<String>, JsonObject> = videoComments.markExtensions(rows)
