package video.pose.app.ui.album

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.ui.album.player.comments.DrawTransaction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import video.pose.app.ui.album.player.comments.DrawPhase

/**
 * Состояние шага рисования на кадре.
 */
class ComposerDrawStep(
    fromComposer: Boolean = false,
    restored: DrawTransaction? = null,
) : GestureAdmission {
    var fromComposer: Boolean by mutableStateOf(fromComposer)

    /** Транзакция, восстановленная из сохранённого состояния. */
    var restored: DrawTransaction? by mutableStateOf(restored)

    var composer: ComposerController? by mutableStateOf(null)

    private var internalMoves = 0

    /** Ввод принимается вне композера или когда композер готов к рисованию. */
    val acceptsInput: Boolean get() = !fromComposer || (composer?.drawReady == true)

    /**
     * Возврат к якорю: только из композера, пока панель рисования поднята, рисунок ещё не готов
     * и возврат не идёт.
     */
    val returnToFrame: (() -> Unit)?
        get() {
            // With no composer attached there is no return action.
            val online = composer ?: return null
            return if (fromComposer && online.drawBarUp && !online.drawReady && !online.drawReturning) {
                { online.drawReturnToAnchor() }
            } else {
                null
            }
        }

    private var shownGeneration = 0

    /** Эпоха показанного шага: растёт на главном потоке в [presented]. */
    override fun generation(): Int = shownGeneration

    /** Отмечает показ шага; счётчик всегда меняется на главном потоке. */
    fun presented() {
        val main = Looper.getMainLooper()
        if (Looper.myLooper() == main) {
            shownGeneration++
        } else {
            // Off the main thread the increment is posted, so generation() returns the old value
            // until the main looper runs it.
            Handler(main).post { shownGeneration++ }
        }
    }

    override fun ready(): Boolean = acceptsInput

    var liveGestureLoops = 0
        private set
    /**
     * The counter is not clamped, so an unmatched loopEnded drives it below zero.
     */
    override fun loopStarted() { liveGestureLoops++ }
    override fun loopEnded() { liveGestureLoops-- }

    /**
     * Перемещение, выполненное самим шагом: пока идёт [block], навигация не отклоняется.
     */
    fun <T> ownMove(block: () -> T): T {
        // This is a counter, not a flag, so nested ownMove calls work. The finally block restores
        // it even if block throws.
        internalMoves++
        try {
            return block()
        } finally {
            internalMoves--
        }
    }

    /**
     * Отклоняет навигацию, пока шаг рисования открыт, и сообщает об этом композеру.
     */
    fun refusesNavigation(): Boolean {
        // Moves made inside ownMove are never refused and never reach refuseWhileDrawing.
        if (internalMoves > 0) return false
        val online = composer ?: return false
        if (!online.drawStepOpen) return false
        // Every refused call notifies the composer again.
        online.refuseWhileDrawing()
        return true
    }

    var standaloneDone: ((String, String, Long) -> Boolean)? = null
    var standaloneDraw: ((MarkKind) -> Boolean)? = null

    var done: () -> Unit = {}
    var cancel: () -> Unit = {}

    /**
     * Saver prefers the live controller's transaction over restored. The composer itself is not
     * saved, so it is null after restore until it is set again.
     */
    companion object {
        /** Сохраняет флаг композера и закодированную транзакцию рисунка. */
        val Saver: Saver<ComposerDrawStep, Any> =
            listSaver(
                save = { step ->
                    val controller = step.composer
                    val transaction =
                        controller?.drawTransaction()
                            ?: step.restored
                    listOf(if (step.fromComposer) "1" else "0", transaction?.encode().orEmpty())
                },
                restore = { saved ->
                    ComposerDrawStep(
                        fromComposer = saved.getOrNull(0) == "1",
                        restored = DrawTransaction.decode(saved.getOrNull(1)),
                    )
                },
            )
    }
}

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
