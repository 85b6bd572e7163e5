/*
 * Waits for this segment's face track to seal while racing a generation change, then returns the
 * seal flag.
 */
package video.pose.app.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * 等本段的人脸轨封口，同时盯住生命周期的代际：封口先到就返回 true；
 * 代际先离开本段录音，就改走有界等待，结果由它决定。
 */
internal suspend fun CoroutineScope.sealFaceWithLoss(
    session: VoiceoverSession,
    recording: VoiceoverSession.Recording,
    recorder: FaceTrackRecorder,
): Boolean {
    /**
     * 只盯代际：生命周期状态里第一次出现与本段不同的代际，就算本段丢失。
     * 在 finally 里就地取消，不论哪一路先到都不留下等待。
     */
    val loss = async {
        session.lifetime.state.first { it.generation != recording.generation }
    }
    try {
        return select {
            // select is biased to its first clause, so when the seal and the loss are both already
            // complete, the result is true.
            recorder.sealed.onAwait { true }
            loss.onAwait { recording.sealFaceBounded(recorder) }
        }
    } finally {
        loss.cancel()
    }
}
