/*
 * On disposal, bumps the lookup generation so lookups from the old generation can be told apart,
 * and cancels any running resolution job.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** 释放时作废进行中的查找并取消解析任务。 */
private class ResolutionDisposer(
    private val lookupGeneration: MutableState<Long>,
    private val resolutionJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        lookupGeneration.value = lookupGeneration.value + 1L
        resolutionJob.value?.cancel()
    }
}
