/*
 * Holds one shared result callback, volatile for cross-thread reads, null until set.
 */
package video.pose.app.ui.scan

internal object DisplayedScanner {
    @Volatile
    var onResult: ((String) -> Unit)? = null
}
