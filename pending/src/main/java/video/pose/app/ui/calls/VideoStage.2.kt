package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallSession
import video.pose.app.calls.VideoUi
import video.pose.app.ui.theme.Pose

// The stage of a video call: either a main tile with a filmstrip below it or a
// grid of tiles, with the self view laid over it.
@Composable
fun VideoStage(
    session: CallSession,
    remote: List<Any>,
    video: VideoUi,
    renderer: VideoRenderer,
    layout: StageLayout,
    shownStrip: List<StageTile>,
    strip: Dp,
    corner: Corner,
    onCorner: (Corner) -> Unit,
    widthDp: Int,
    onSwitchCamera: () -> Unit,
    onFull: (Int) -> Unit,
    onPin: (Int?) -> Unit,
) {
    BoxWithConstraints {
        if (layout.main != null) {
            Column(modifier = Modifier.fillMaxSize()) {
                // main tile takes remaining space
                MainTile(
                    layout.main,
                    session,
                    remote,
                    video,
                    renderer,
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(8.dp),
                    onSwitchCamera,
                    onFull,
                    { onPin(layout.main.id) },
                )
                // Weighted children are measured after the others, so the filmstrip gets its
                // height from strip first and the main tile fills what is left.
                Filmstrip(
                    shownStrip,
                    session,
                    remote,
                    video,
                    renderer,
                    strip,
                    onPin,
                    onSwitchCamera,
                    onFull,
                )
            }
        } else {
            // GridCells.Fixed rejects a column count of zero or less, so layout.columns must be at
            // least 1 here.
            LazyVerticalGrid(
                columns = GridCells.Fixed(layout.columns),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys must be unique within the grid, so two tiles with the same id would fail.
                // Keying by id lets a tile keep its state when the list reorders.
                items(layout.grid, key = { it.id }) { tile ->
                    MainTile(
                        tile,
                        session,
                        remote,
                        video,
                        renderer,
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp),
                        onSwitchCamera,
                        onFull,
                        { onPin(tile.id) },
                    )
                }
                // placeholder tile counting the participants that don't fit
                if (layout.more > 0) {
                    // This sits after the tiles, so "+N" fills the next free cell. It uses the
                    // same minimum height as a tile.
                    item {
                        // The clip comes before the background so the fill gets the same rounded
                        // corners as the border.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 120.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(Pose.sunken)
                                .border(1.5.dp, Pose.outline, RoundedCornerShape(16.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "+${layout.more}",
                                color = Pose.textPrimary,
                                style = MaterialTheme.typography.headlineMedium,
                            )
                        }
                    }
                }
            }
        }
        // This is the last child of the box, so the self view is drawn above either layout. The
        // flag is true from 700 dp wide, so 720 gives true and 600 gives false.
        if (layout.self != null) {
            SelfView(
                renderer,
                corner,
                onCorner,
                widthDp >= 700,
                onSwitchCamera,
                video.cameraFront,
            )
        }
    }
}
