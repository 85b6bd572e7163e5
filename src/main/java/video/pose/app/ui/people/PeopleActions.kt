package video.pose.app.ui.people

/**
 * The hooks the People tab calls. Every hook defaults to a no-op.
 */
class PeopleActions(
    /** New identity name in. */
    val editIdentity: (name: String) -> Unit = {},
    /** Preview of the outgoing identity for [name]. */
    val preview: (name: String) -> Unit = {},
    /** Put [memberId]'s [device] on air. */
    val addToTalk: (memberId: String, device: String) -> Unit = { _, _ -> },
    /** Take [memberId]'s [device] off air. */
    val removeFromTalk: (memberId: String, device: String) -> Unit = { _, _ -> },
    /** This device's rename of [device] in [group]. */
    val renameDevice: (group: String, device: String, name: String?) -> Unit = { _, _, _ -> },
    val leaveGroup: (group: String) -> Unit = {},
    val logOut: (group: String) -> Unit = {},
    val login: () -> Unit = {},
    val copyInviteCode: () -> Unit = {},
    val regenerateInvite: (group: String) -> Unit = {},
    val requestInvite: (group: String) -> Unit = {},
    val requestChannelLink: (group: String) -> Unit = {},
    val openGroups: () -> Unit = {},
    val openPresence: () -> Unit = {},
    val openJoin: () -> Unit = {},
    /** Apply a change to this device's camera-access policy. */
    val editCameraAccess: (CameraAccessEdit) -> Unit = {},
    val openSettings: () -> Unit = {},
    val acknowledgeNotice: () -> Unit = {},
    val shown: () -> Unit = {},
)
