/*
 * Supplies a no-argument function that always returns null, typed as Nothing.
 */
package video.pose.app.camera

private val nullVoidFunction: () -> Nothing? = { null }
