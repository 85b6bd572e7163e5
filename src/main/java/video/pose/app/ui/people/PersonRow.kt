/*
 * Carries one person's identity, presence and allowed-action flags as an immutable value, with
 * defaultName derived from id through PhoneNames.of when the caller omits it.
 */
package video.pose.app.ui.people

import video.pose.app.chat.MemberLocal
import video.pose.app.ui.PhoneNames
import video.pose.app.ui.talk.PeerRoute

/**
 * Callers must pass the identity, presence and permission flags that have no default; controllable
 * defaults to true, and the other optional fields default to null, false or an empty set.
 */
data class PersonRow(
    val id: String,
    val name: String,
    val defaultName: String = PhoneNames.of(id),
    val personName: String? = null,
    val colorKey: String? = null,
    val iconKey: String? = null,
    val self: Boolean,
    val account: Boolean,
    val camera: Boolean,
    val rosterCamera: Boolean = false,
    val talk: Boolean,
    val nearby: Boolean,
    val localRoutes: Set<PeerRoute> = emptySet(),
    val seenAtMs: Long? = null,
    val seenKnown: Boolean = false,
    val local: MemberLocal? = null,
    val invited: Boolean,
    val notInTalk: Boolean,
    val hasPhone: Boolean,
    val canPreview: Boolean,
    val canAddToTalk: Boolean,
    val canRemoveFromTalk: Boolean,
    val canLogOut: Boolean,
    val canLeaveGroup: Boolean,
    val accessOn: Boolean? = null,
    val controllable: Boolean = true,
    val connecting: Boolean = false,
    val retiring: Boolean = false,
)
