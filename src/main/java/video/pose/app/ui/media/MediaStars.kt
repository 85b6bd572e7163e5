package video.pose.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReview
import video.pose.app.album.ComparisonRef
import video.pose.app.album.demos.DemoClips
import video.pose.app.ui.GloveTargets
import video.pose.app.ui.t
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.theme.Pose

/** Live reviews keyed by clip, read by the favourite lookups below. */
val LocalMediaReviews: ProvidableCompositionLocal<Map<ClipKey, ClipReview>> =
    staticCompositionLocalOf { emptyMap() }

/**
 * Without a provider this reads false.
 */
val LocalMediaAudioGlyph: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Review lookup key for an item: the demo's key when it has one, else the session/run pair,
 * else null.
 */
fun mediaReviewKey(item: MediaSearchItem): ClipKey? {
    // A demo id that DemoClips cannot resolve does not end the lookup. The item then falls through
    // to the session/run pair, so only a resolved demo key takes precedence.
    item.demoId?.let { demoId -> DemoClips.key(demoId)?.let { return it } }
    // Both ids must be present. With either one null there is no key, and mediaFavorite falls back
    // to the item's own favourite flag.
    return if (item.sessionId != null && item.runId != null) ClipKey(item.sessionId, item.runId) else null
}

/**
 * Favourite state for an item, preferring the live [LocalMediaReviews] value over the
 * item's own flag.
 */
@Composable
fun mediaFavorite(item: MediaSearchItem): Boolean =
    mediaReviewKey(item)?.let { LocalMediaReviews.current[it]?.favorite } ?: item.favorite

/** The favourite star badge. */
@Composable
fun MediaStarBadge(modifier: Modifier = Modifier) {
    Box(
        modifier
            .background(Pose.videoChip, CircleShape)
            .border(1.5.dp, Pose.videoChipEdge, CircleShape)
            .padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(
            Icons.Rounded.Star,
            t("Favourite", "已收藏"),
            Modifier.size(14.dp),
            tint = Pose.goldInk,
        )
    }
}

/** The favourites scope chip. */
@Composable
fun MediaFavoritesChip(selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(t("Favorites", "收藏")) },
        modifier = Modifier.padding(end = 8.dp),
    )
}

/** Provides [reviews] through [LocalMediaReviews] to [content], wrapped in [GloveTargets]. */
@Composable
fun MediaReviewTargets(reviews: Map<ClipKey, ClipReview>, content: @Composable () -> Unit) {
    // LocalMediaReviews is a static local, so a new reviews map recomposes everything under this
    // provider, not just the readers. GloveTargets sits inside the provider, so it and content see
    // the same map.
    CompositionLocalProvider(LocalMediaReviews provides reviews) { GloveTargets(content) }
}

/** [mediaReviewKey] for a comparison reference. Archived clips have no key. */
fun mediaReviewKey(source: ComparisonRef): ClipKey? = when (source) {
    is ComparisonRef.Run -> ClipKey(source.sessionId, source.runId)
    is ComparisonRef.Demo -> DemoClips.key(source.demoId)
    is ComparisonRef.Archived -> null
}

/** [mediaReviewKey] for a live pick. Archived clips have no key. */
fun mediaReviewKey(source: CompareSource): ClipKey? = when (source) {
    is CompareSource.Run -> ClipKey(source.ref.sessionId, source.ref.runId)
    is CompareSource.Demo -> DemoClips.key(source.entry.id)
    is CompareSource.DemoRef -> DemoClips.key(source.ref.demoId)
    is CompareSource.Archived -> null
}
