package video.pose.app.ui.talk

import video.pose.app.album.Clip
import video.pose.app.album.threads.ThreadOpenState
import video.pose.app.album.threads.VideoThreadCardModel

/**
 * Pure resolve from a [Clip] + the registry's tri-state fact. [momentCameraId] is preferred when
 * the clip has that angle; otherwise the poster camera, then the clip's first angle.
 */
fun decideChatVideoOpen(
    card: VideoThreadCardModel,
    clip: Clip?,
    readState: ThreadOpenState,
    momentCameraId: String? = null,
): ChatVideoOpen {
    val live = when {
        clip == null -> null
        // The moment camera wins only when the clip has that angle; a poster camera missing from
        // the clip falls through to the first angle.
        momentCameraId != null && clip.angles.any { it.cameraId == momentCameraId } -> momentCameraId
        else -> card.posterCameraId?.takeIf { camera -> clip.angles.any { it.cameraId == camera } }
            ?: clip.angles.firstOrNull()?.cameraId
    }
    return when {
        live != null -> ChatVideoOpen.Open(live)
        // With a clip but no angles, the result is Unavailable whatever readState says.
        clip != null -> ChatVideoOpen.Unavailable  // clip present, but no usable angle
        readState == ThreadOpenState.GONE -> ChatVideoOpen.Gone
        readState == ThreadOpenState.UNAVAILABLE -> ChatVideoOpen.Unavailable
        else -> card.posterCameraId?.let(ChatVideoOpen::Open) ?: ChatVideoOpen.Unavailable
    }
}

/**
 * Opens a chat video thread: tries the current clip, then refreshes and tries again, and finally
 * falls back to [probe] to decide between [onGone], [onUnavailable] and opening the poster camera.
 */
suspend fun openChatVideoThread(
    card: VideoThreadCardModel,
    clipNow: () -> Clip?,
    refresh: suspend () -> Unit,
    probe: suspend () -> ThreadOpenState,
    open: (String) -> Unit,
    onGone: () -> Unit,
    onUnavailable: () -> Unit,
    momentCameraId: String? = null,
) {
    // Clip first, refresh only when the current clip cannot decide.
    clipNow()?.let {
        // A non-null clip yields only Open or Unavailable here, so UNKNOWN never changes the
        // result.
        when (val immediate = decideChatVideoOpen(card, it, ThreadOpenState.UNKNOWN, momentCameraId)) {
            is ChatVideoOpen.Open -> {
                open(immediate.camera)
                return
            }
            ChatVideoOpen.Unavailable -> {
                onUnavailable()
                return
            }
            ChatVideoOpen.Gone -> Unit
        }
    }
    // Reached only when clipNow gave null, so the refresh always comes before the second read.
    refresh()
    clipNow()?.let {
        when (val deferred = decideChatVideoOpen(card, it, ThreadOpenState.UNKNOWN, momentCameraId)) {
            is ChatVideoOpen.Open -> {
                open(deferred.camera)
                return
            }
            ChatVideoOpen.Unavailable -> {
                onUnavailable()
                return
            }
            ChatVideoOpen.Gone -> Unit
        }
    }
    // Probed only after both reads gave no clip; any state other than GONE or UNAVAILABLE opens
    // the poster camera.
    when (probe()) {
        ThreadOpenState.GONE -> onGone()
        ThreadOpenState.UNAVAILABLE -> onUnavailable()
        else ->
            card.posterCameraId?.let(open) ?: onUnavailable()
    }
}
