/*
 * Contract for checking the video decoder queries and an optional AAC entry within a processing
 * budget.
 */
package video.pose.app.media

import video.pose.core.media.PlaybackCatalog

interface ReceiverFormatChecker {
    suspend fun check(
        videos: List<DecoderVideoQuery>,
        aac: PlaybackCatalog.Aac?,
        processingBudgetMs: Long,
    ): ReceiverCheckedFormats
}
