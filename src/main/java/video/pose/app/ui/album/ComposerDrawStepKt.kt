package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.ui.album.player.comments.DrawPhase

/**
 * The composer half of [ComposerDrawStep]: registers the composer on the step,
 * consumes the step's `restored` transaction and coordinates the draw phase
 * between the composer and the step.
 *
 * [markOpen] together with [ComposerDrawStep.fromComposer] decides whether the
 * step is mounted as the composer. [ready] additionally gates restore
 * consumption, so a `restored` transaction stays on the step until the
 * composer is ready for it.
 *
 * When [markWanted] is false, an opening that is not mounted is failed
 * immediately via [ComposerController.drawMountFailed].
 */

@Composable
fun ComposerDrawStepEffects(
  step: ComposerDrawStep,
  composer: ComposerController,
  markOpen: Boolean,
  markWanted: Boolean,
  ready: Boolean = true,
) {
  // SideEffect runs after every successful composition, so the step always holds the composer from
  // the latest composition.
  SideEffect { step.composer = composer }

  val mountAsComposer = markOpen && step.fromComposer

  LaunchedEffect(composer, step.restored, ready) {
    val d = step.restored ?: return@LaunchedEffect
    // A transaction that is not ready yet, or not owned by this composer, stays on the step, and
    // the effect runs again when ready changes.
    if (!ready || !composer.owns(d)) return@LaunchedEffect
    // Cleared before restoring; clearing re-keys this effect, and the next run stops at the null
    // check instead of restoring twice.
    step.restored = null
    if (mountAsComposer) composer.restoreDrawStep(d)
    else {
      composer.restoreComposer(d)
      // restored into the composer itself, so the step no longer comes from it
      step.fromComposer = false
    }
  }

  // Keyed on the phase and on mountAsComposer, so every phase change or mount flip checks again.
  LaunchedEffect(composer, composer.drawPhase, mountAsComposer, markWanted) {
    when (composer.drawPhase) {
      DrawPhase.OPENING -> if (mountAsComposer) {
        composer.drawMounted()
      } else if (!markWanted) {
        // nothing will mount for this opening: release it
        composer.drawMountFailed()
      }
      DrawPhase.DRAWING -> if (!mountAsComposer) {
        // drawing without a mounted step: cancel it
        composer.drawCancel()
        step.fromComposer = false
      }
      else -> {}
    }
  }
}
