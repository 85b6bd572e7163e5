package video.pose.app.album.threads

import video.pose.app.album.RunKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunVoiceover

/**
 * Pairs the marks map with the voiceovers map.
 */
internal suspend fun cardsPair(
    mm: Map<RunKey, List<RunMark>>,
    vv: Map<RunKey, List<RunVoiceover>>,
): Pair<Map<RunKey, List<RunMark>>, Map<RunKey, List<RunVoiceover>>> = mm to vv
