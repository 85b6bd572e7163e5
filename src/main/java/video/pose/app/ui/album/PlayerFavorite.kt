/*
 * Shows a star that follows the favourite flag of this take's entry in the reviews flow; a take
 * with no entry gets a default ClipReview. A tap launches setFavoriteAction with the review
 * exactly as it was drawn.
 */
package video.pose.app.ui.album

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReview
import video.pose.app.album.ClipReviews
import video.pose.app.ui.t

/** The player's favourite star: lit while the take is a favourite in [reviews]; a tap flips it (setFavoriteAction). */
@Composable
internal fun PlayerFavorite(reviews: ClipReviews, key: ClipKey) {
    val scope = rememberCoroutineScope()
    // The lookup by key runs on every emission, so the star changes whenever any review in the map
    // changes.
    val review = reviews.reviews.collectAsStateWithLifecycle().value[key] ?: ClipReview()
    // The lambda captures the review as drawn in this composition, not a later value.
    ReviewIcon(
        if (review.favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder, t("Favourite", "收藏"), active = review.favorite,
        status = if (review.favorite) t("On", "开") else t("Off", "关"),
    ) { scope.launch { setFavoriteAction(reviews, key, review) } }
}
