package video.pose.app.ui.home

/**
 * Bundle of home-screen action callbacks.
 */
class HomeActions(
    val choose: (String) -> Unit,
    val record: () -> Unit,
    val end: () -> Unit,
    val stopThisCamera: () -> Unit,
    val stopWaiting: () -> Unit,
    val connect: () -> Unit,
    val settings: () -> Unit,
    val replay: () -> Unit,
    val attention: (Attention) -> Unit,
    val requestPermissions: () -> Unit,
    val backgroundCamera: (Boolean) -> Unit = {},
    val retryBackgroundCamera: () -> Unit = {},
    val retryCameraSafety: () -> Unit = {},
    val chooseAll: (Set<String>) -> Unit = {},
    val phoneSettings: () -> Unit = {},
    val preview: (String) -> Unit = {},
    val editPhone: (String) -> Unit = {},
    val removeDevice: (String) -> Unit = {},
    val viewfinder: () -> Unit = {},
    val remoteViewfinder: () -> Unit = {},
    val localLink: (LocalLinkWarning) -> Unit = {},
    val freeUpSpace: () -> Unit = {},
)
