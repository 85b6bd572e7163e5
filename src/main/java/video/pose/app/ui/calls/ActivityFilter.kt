package video.pose.app.ui.calls

import android.app.Activity

/** Keeps only [Activity] instances. */
object ActivityFilter : (Any?) -> Boolean {
    /**
     * Null yields false, because `is` is false for null.
     */
    override fun invoke(it: Any?): Boolean = it is Activity
}
