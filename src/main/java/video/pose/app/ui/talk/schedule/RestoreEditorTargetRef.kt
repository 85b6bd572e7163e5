/*
 * Wraps restoreEditorTarget as a one-argument function object. invoke passes the saved string list
 * straight through, and the constructor records that function's owner class, name and JVM
 * signature.
 */
package video.pose.app.ui.talk.schedule

import kotlin.jvm.internal.FunctionReferenceImpl

internal object RestoreEditorTargetRef : FunctionReferenceImpl(
    1,
    Class.forName("video.pose.app.ui.talk.schedule.ScheduleCreateFlowKt"),
    "restoreEditorTarget",
    "restoreEditorTarget(Ljava/util/ArrayList;)Lvideo/pose/app/ui/talk/schedule/EditorTargetSaved;",
    1
), Function1<ArrayList<String>, Any?> {
    override fun invoke(saved: ArrayList<String>): Any? {
        return restoreEditorTarget(saved)
    }
}
