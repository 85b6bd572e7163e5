/*
 * Function object that always returns null, typed as nullable Nothing.
 */
package video.pose.app.album

private object NullProvider : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
