/*
 * Resolves each compare source in order, then, only if every result is Ready and the effect is
 * still current, opens the shared controller with one pane per source, applies any starting
 * arrangement and publishes a group view to both the state holder and the callback. Liveness is
 * checked twice, after resolving and again before publishing, against the controller, stopped and
 * admitted states. The handedOff flag decides who owns cleanup: before hand-off the finally block
 * closes the resolved playables, and after it the controller is released instead.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import video.pose.app.album.ClipFrame
import video.pose.app.album.WatchPicture
import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.ComparePane
import java.util.concurrent.CancellationException

/**
 * compare 组生命周期：逐片 [CompareSourceResolver.resolve]，全部 Ready → 打开组、应用启动排列、发布组 view。
 * 解析完成后若 effect 已失活、controller 已换、已停止或不再 admitted，则直接放弃结果。
 * effect 取消时在解析点抛出 CancellationException，属结构化取消而非解析失败，重抛、不转错误答案。
 * 其它异常 → 释放已交接的组，所有槽答案 = Unavailable(true)。
 * 组未交接时，已解析的 playable 在结束时一律关闭。
 */

internal suspend fun CoroutineScope.compareEffect(
    controller: CompareGroupController,
    sources: List<CompareSource>,
    resolver: CompareSourceResolver,
    label: (CompareSource) -> String,
    controllerNow: State<CompareGroupController?>,
    stoppedNow: State<Boolean>,
    admittedNowLive: State<() -> Boolean>,
    initialArrangement: CompareArrangement?,
    publicationKey: Any?,
    answers: MutableState<List<CompareResolveResult>?>,
    resumeAt: MutableState<CompareResume?>,
    startPaused: Boolean,
    appliedReopen: MutableState<Boolean>,
    focusedPictureNow: State<WatchPicture?>,
    lastFocusedPicture: MutableState<WatchPicture?>,
    shownPaneFrames: SnapshotStateMap<Int, ClipFrame?>,
    publishedGroup: MutableState<CompareGroupView?>,
    onGroupNow: State<((CompareGroupView?) -> Unit)?>
) {
    // Clears earlier answers so nothing stale shows while resolution runs.
    answers.value=null
    val results=ArrayList<CompareResolveResult>()
    var handedOff=false
    try {
        // Results are collected one by one, so a failure partway still leaves the earlier Ready
        // panes in the list for the finally block to close.
        for(s in sources) results+=resolver.resolve(s,label(s))
        if(!(currentCoroutineContext().isActive && controllerNow.value===controller && !stoppedNow.value && admittedNowLive.value())) return
        answers.value=results.toList()
        val ready=results.all{it is CompareResolveResult.Ready}
        if(ready) {
            val states=results.map{(it as CompareResolveResult.Ready).pane}
            val panes=states.mapIndexed{i,p-> ComparePane("p$i",p.source.watchReference,p.label,p.playable)}
            // Set before open, so if open throws the catch releases the controller and the finally
            // block does not also close the playables.
            handedOff=true
            val opened=controller.open(panes)
            if(opened) {
                val draft=if(resumeAt.value==null) initialArrangement else null
                // Used only when there is no resume point. Offsets apply only if their count
                // matches the sources. Focus is clamped, so focus 5 with 3 sources becomes 2.
                if(draft!=null){ if(draft.offsetsUs.size==sources.size) draft.offsetsUs.forEachIndexed{i,v-> controller.setOffset(i,v)}; controller.setFocus(draft.focus.coerceIn(0,sources.lastIndex)); controller.seekCommon(draft.positionUs); if(startPaused) controller.setPlaying(false); appliedReopen.value=true }
                val group=CompareGroupView(controller,states,{
                    // Picture fallback order: live focused picture, then the last focused one,
                    // then a frame for the controller's current focus.
                    focusedPictureNow.value?:lastFocusedPicture.value?:run {
                        val focus=controller.view.value.focus
                        // 已显示过的帧优先（即使记录为 null），否则回退到解析结果里的帧
                        val frame=if(shownPaneFrames.containsKey(focus)) shownPaneFrames[focus] else states.getOrNull(focus)?.frame
                        WatchPicture(frame=frame?.withoutAngle())
                    }
                },publicationKey)
                if(controllerNow.value===controller && !stoppedNow.value && admittedNowLive.value()) { publishedGroup.value=group; onGroupNow.value?.invoke(group) } else controller.release()
            }
        } }
    catch(e:CancellationException) {
        if(handedOff) controller.release()
        throw e
    }
    catch(e:Exception){
        // Clears the published group only if it belongs to this controller. runCatching keeps a
        // failing callback from skipping the Unavailable answers below.
        if(handedOff) { controller.release(); if(publishedGroup.value?.controller===controller) { publishedGroup.value=null; runCatching { onGroupNow.value?.invoke(null) } } }
        answers.value=sources.map{CompareResolveResult.Unavailable(true)} } finally { if(!handedOff) results.forEach{ (it as? CompareResolveResult.Ready)?.pane?.playable?.close() } } }
