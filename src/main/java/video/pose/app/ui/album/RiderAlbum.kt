package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import video.pose.app.album.AlbumOpen

/**
 * The rider's album as the app shows it: [AlbumScreen] over [model], which loads when first shown;
 * every row action goes to the model, and an opened take (a replay, a reason it can't open) to [onOpen].
 */
@Composable
fun RiderAlbum(model: RiderAlbumModel, onBack: () -> Unit, onOpen: (AlbumOpen) -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val back by rememberUpdatedState(onBack)
    val open by rememberUpdatedState(onOpen)
    LaunchedEffect(model) { model.opened() }
    val actions = remember(model) {
        AlbumActions(
            back = { back() },
            filter = { model.filter(it) },
            openRun = { item, camera -> scope.launch { open(model.open(item.key, camera)) } },
            more = { model.more(it) },
            hide = { model.hide(it) },
            unhide = { model.unhide(it) },
            showHidden = { model.showHidden(it) },
            older = { model.older() },
        )
    }
    AlbumScreen(state, actions, name = model::name)
}
