/*
 * Wraps restoreDrafts as a one-argument function object. invoke hands the saved string list
 * straight to restoreDrafts, and the constructor records that function's owner class, name and JVM
 * signature.
 */
package video.pose.app.ui.talk.schedule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl

internal object RestoreDraftsRef : FunctionReferenceImpl(
    1,
    Class.forName("video.pose.app.ui.talk.schedule.ScheduleCreateFlowKt"),
    "restoreDrafts",
    "restoreDrafts(Ljava/util/ArrayList;)Landroidx/compose/runtime/MutableState;",
    1
), Function1<ArrayList<String>, Any?> {
    override fun invoke(saved: ArrayList<String>): Any? {
        return restoreDrafts(saved)
    }
}
