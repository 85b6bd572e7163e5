/*
 * Ties an audio source asset and its init asset to an ordered list of AU references.
 */
package video.pose.core.media

data class AudioPartBinding(
    val asset:AudioSourceAsset,
    val init:AudioSourceAsset,
    val orderedAuRefs:List<AudioAuRef>,
)
