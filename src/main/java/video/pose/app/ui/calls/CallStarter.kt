/*
 * Bundles two callbacks with different parameter lists, visible only inside the module.
 */
package video.pose.app.ui.calls

class CallStarter(
    internal val start: (String, Long, Boolean) -> Unit,
    internal val startLink: (String, String?, Boolean, Boolean) -> Unit,
)
