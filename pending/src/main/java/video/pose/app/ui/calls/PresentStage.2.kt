package video.pose.app.ui.calls

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Toggle for the camera strip. When expand is true it shows a camera chip with a speaking dot;
 * otherwise it shows a small chevron tab.
 */
@Composable
private fun StripControl(
    expand: Boolean,
    corner: Corner,
    count: Int,
    speaking: Boolean,
    edgeAligned: Boolean = false,
    onClick: () -> Unit,
) {
    val label = if (expand) t("Show cameras", "\u663e\u793a\u6444\u50cf\u5934")
    else t("Hide cameras", "\u9690\u85cf\u6444\u50cf\u5934")
    // Both START corners count as the left side; this picks the chevron direction and which edge
    // the control hugs.
    val left = corner == Corner.TOP_START || corner == Corner.BOTTOM_START
    // The tab starts hidden when created expanded and fades in to full opacity
    // whenever expand changes.
    val tabAlpha = remember { Animatable(if (expand) 0f else 1f) }
    // Keyed on expand, so the effect restarts each time it flips. The Animatable is remembered
    // once, so its start value comes only from the first composition.
    LaunchedEffect(expand) { tabAlpha.animateTo(1f, tween(200)) }
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = tabAlpha.value }
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = label
                // Screen readers hear the count as a bare number, and speaking is exposed as the
                // selected state.
                stateDescription = "$count"
                selected = speaking
            },
        contentAlignment =
            when {
                expand ->
                    if (!left)
                        Alignment.CenterEnd
                    else Alignment.CenterStart
                !edgeAligned -> Alignment.Center
                !left ->
                    Alignment.CenterEnd
                else -> Alignment.CenterStart
            },
    ) {
        if (expand) {
            // video chip: camera icon with a dot that shows whether someone is speaking
            Box(
                Modifier
                    .size(44.dp)
                    .shadow(4.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Pose.videoChip)
                    .border(1.5.dp, Pose.videoChipEdge, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // No description here because the parent Box's semantics already carry the label.
                Icon(
                    Icons.Rounded.Videocam,
                    contentDescription = null,
                    Modifier.size(22.dp),
                    tint = Pose.onVideo,
                )
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (speaking) Pose.primary else Pose.onVideo2)
                        .border(2.dp, Pose.videoChip, CircleShape)
                        .testTag(if (speaking) "present-speaking" else "present-quiet"),
                )
            }
        } else {
            // edge tab: chevron only
            val chevron =
                if (left)
                    Icons.Rounded.ChevronLeft
                else Icons.Rounded.ChevronRight
            Box(
                Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Pose.videoChip)
                    .border(1.5.dp, Pose.videoChipEdge, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    chevron,
                    contentDescription = null,
                    Modifier.size(20.dp),
                    tint = Pose.onVideo,
                )
            }
        }
    }
}
