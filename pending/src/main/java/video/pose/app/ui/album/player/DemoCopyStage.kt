package video.pose.app.ui.album.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.min
import video.pose.app.ui.album.DemoStreamCopyState
import video.pose.app.ui.album.viewingPairWidth
import video.pose.app.ui.album.demoStreamCopyState
import video.pose.app.ui.album.DemoCopyPill
import video.pose.app.ui.calls.presentFloatingBounds
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Test tag on the progress line. */
internal const val DemoCopyLineTag = "demoCopyLine"

/** Height of the progress line. */
internal val DemoCopyLineHeight = 3.dp

/** This copy's transfer state, read from its progress and status flows for its session. */
@Composable
internal fun DemoCopyHandle.state(): DemoStreamCopyState? {
    val progress by this.progress.collectAsStateWithLifecycle()
    val states by this.states.collectAsStateWithLifecycle()
    // A session missing from either map gives a null entry for that part.
    return demoStreamCopyState(states[sessionId], progress[sessionId])
}

/** The words of a copy's transfer state, or `null` when there is nothing to say. */
internal fun demoCopyWords(state: DemoStreamCopyState?): String? = when (state) {
    is DemoStreamCopyState.Downloading -> state.percent?.let {
        // Each string is given in English and in Chinese, with the percent filled into `{pct}`.
        t("Downloading {pct}%", "下载中 {pct}%", "pct" to it)
    }
    DemoStreamCopyState.Failed -> t("Download failed", "下载失败")
    null -> null
}

/**
 * The [MobileMore] with this copy's transfer status and, once the transfer failed, a Retry row
 * ahead of the other rows.
 *
 * Never writes a title. When nothing is in flight the model passes through unchanged.
 */
fun MobileMore.withCopy(state: DemoStreamCopyState?, onRetry: () -> Unit): MobileMore {
    // A null state, or a download with no percent, has no words, so the model comes back as is.
    val words = demoCopyWords(state) ?: return this
    val retry = if (state == DemoStreamCopyState.Failed) {
        // The Retry row is placed ahead of the existing rows, so it comes first.
        listOf(MobileRow(t("Retry", "重试"), Icons.Rounded.Refresh, true, null, onRetry))
    } else emptyList()
    // Every field is carried over except `rows` and `status`.
    return MobileMore(
        title = title, subtitle = subtitle,
        favorite = favorite, canFavorite = canFavorite, onFavorite = onFavorite,
        rows = retry + rows, onDelete = onDelete,
        status = words,
    )
}

/** [withCopy] for a copy's [handle]; without one the model passes through unchanged. */
@Composable
fun MobileMore.withCopy(handle: DemoCopyHandle?): MobileMore =
    if (handle == null) this else withCopy(handle.state(), handle.onRetry)

/**
 * Whether the centred pill has to stay on one line: true when the stage is shorter than twice the
 * pill's one-line height (chrome + scaled line + frame) at [stageFontScale], never below 1.
 */
internal fun statusNeedsOneLine(stageHeight: Dp, pillChrome: Dp, stageFontScale: Float): Boolean {
    val scale = stageFontScale.coerceAtLeast(1f)
    // Font scales below 1 count as 1. With 12dp of chrome at scale 1 the pill is 12 + 72 + 8 + 32
    // = 124dp, so stages under 248dp squeeze it. At scale 1.5 it is 176dp, so stages under 352dp
    // squeeze it.
    val oneLine = pillChrome + 72.dp * scale + 8.dp + 32.dp * scale
    return stageHeight < oneLine * 2
}

/**
 * This copy's indicators over the picture: the centred pill while the picture is not shown, and
 * the progress line along the bottom once it is.
 */
@Composable
internal fun BoxScope.DemoCopyStage(
    handle: DemoCopyHandle?,
    sheets: MobileSheets,
    /** The line's bottom inset while the bars are not showing. */
    bottom: Dp,
    /** The bars are showing; the line then sits above the measured full controls. */
    bars: Boolean,
    /** The controls are expanded; with [bars] it widens the pill's chrome allowance. */
    expanded: Boolean,
    /** Chrome is visible; without [bars] the line shows only then. */
    chrome: Boolean,
) {
    val state = handle?.state()
    // The pill needs the picture hidden and the line needs it shown, so the two never show
    // together.
    val showsPill = state != null && handle?.pictureShown == false
    val centerProgress = when {
        // A failed copy, or a download without a percent, never draws a line.
        state !is DemoStreamCopyState.Downloading || state.percent == null -> null
        handle?.pictureShown != true -> null
        // With the bars showing, the line is padded by the measured controls, so it waits until
        // they have a height.
        bars -> if (sheets.fullControlsPx > 0) state.percent else null
        chrome -> state.percent
        else -> null
    }
    val showsLine = centerProgress != null

    BoxWithConstraints(modifier = Modifier.matchParentSize()) {
        val fontScale = LocalDensity.current.fontScale
        // The pill's one-line decision is shared through the sheets and cleared when this leaves.
        val squeeze = showsPill &&
            statusNeedsOneLine(maxHeight, if (!bars && !expanded) 12.dp else 72.dp, fontScale)
        // The shared field is written only when the decision changes, not on every pass.
        if (sheets.statusOneLine != squeeze) sheets.statusOneLine = squeeze
        // Keyed on Unit, so this runs once and does not restart when the decision changes. Leaving
        // resets the shared flag so a stale squeeze does not outlive this stage.
        DisposableEffect(Unit) {
            onDispose { sheets.statusOneLine = false }
        }
        // `showsPill` implies that both `state` and `handle` are non-null.
        if (showsPill) {
            DemoCopyPill(
                state = state!!,
                modifier = Modifier.align(Alignment.Center),
                onRetry = handle!!.onRetry,
            )
        }

        if (showsLine) Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = if (bars) sheets.fullControlsDp() else bottom)
                .height(DemoCopyLineHeight)
                .testTag(DemoCopyLineTag)
                .clearAndSetSemantics {
                    // `centerProgress` is non-null here because `showsLine` requires it.
                    contentDescription = t(
                        "Downloading {pct}%",
                        "下载中 {pct}%",
                        "pct" to centerProgress!!,
                    )
                },
        ) {
            // The fill over a transparent track, without a stop indicator.
            LinearProgressIndicator(
                progress = { centerProgress!! / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = Pose.onVideo.copy(alpha = 0.7f),
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Butt,
                gapSize = 0.dp,
                drawStopIndicator = {},
            )
        }
    }
}

/**
 * Seats the info card: below the bars when fullscreen or in landscape bars, below the chips when
 * they show, else near the top. Its width stays beside the measured cluster, else beside the
 * viewing pair, and never beyond 70% of the width.
 */
@Composable
internal fun Modifier.infoCardSlot(
    full: Boolean,
    voChips: Boolean,
    chipsBottomPx: Float,
    widthPx: Int,
    pairEndPx: Float,
    sheets: MobileSheets,
): Modifier {
    val density = LocalDensity.current
    val topDp = when {
        full || sheets.landBars -> 72.dp
        // The card sits 6dp below the chips' measured bottom.
        voChips -> with(density) { chipsBottomPx.toDp() + 6.dp }
        else -> 12.dp
    }
    // Once the cluster is measured, the card stops 28dp before it. For example, at width 1080px,
    // cluster 300px and density 2.625, the fence is 1080 − 300 − 73.5 = 706.5px.
    val clipFence = if (sheets.clusterPx > 0) {
        (widthPx - sheets.clusterPx).toFloat() - with(density) { (12 + 8 + 8).dp.toPx() }
    } else {
        // Without a cluster, the card keeps clear of the viewing pair's end offset, the pair's
        // width and 24dp.
        widthPx - pairEndPx - with(density) { (viewingPairWidth + 24.dp).toPx() }
    }
    // The cap is the smaller of 70% of the width and the fence, and is never negative. In the
    // example above, 756px and 706.5px give 706.5px.
    val widthCap = min(widthPx * 0.7f, clipFence).coerceAtLeast(0f)
    return padding(start = 12.dp, top = topDp)
        .widthIn(max = with(density) { widthCap.toDp() })
        .presentFloatingBounds(true)
}

/** Pads the picture by the top and bottom insets, none when fullscreen. */
internal fun Modifier.pictureInsets(fullscreen: Boolean, top: Dp, bottom: Dp): Modifier = padding(
    top = if (fullscreen) 0.dp else top,
    bottom = if (fullscreen) 0.dp else bottom,
)

/** Insets below and before the viewing pair, eight dp clear of it. */
internal fun Modifier.pairInset(
    density: Density,
    topCropDp: Dp,
    pairTopPx: Float,
    endCropDp: Dp,
    pairEndPx: Float,
): Modifier = padding(
    top = topCropDp + with(density) { pairTopPx.toDp() } + 8.dp,
    end = endCropDp + with(density) { pairEndPx.toDp() } + 8.dp,
)
