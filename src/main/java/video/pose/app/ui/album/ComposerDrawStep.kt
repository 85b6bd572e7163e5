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
