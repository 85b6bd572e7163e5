package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

// synthetic owner key for the published read; the NUL delimiters set it apart
// from plain owner ids
fun voiceoverPublishedOwner(owner: String): String = "\u0000voiceovers-confirmed\u0000$owner"

/**
 * Any one condition marks the row pending, so a zero seq counts even when dirty and failed are
 * clear.
 */
fun RunVoiceoverRow.pending(): Boolean = dirty || failed || state == "DRAFT" || seq == 0L

/**
 * A null principal never owns a row; account and binding version must both match.
 */
fun RunVoiceoverRow.ownedBy(principal: SpeechPrincipal?): Boolean =
    principal != null &&
        principal.accountId == principalAccount &&
        principal.bindingVersion == principalVersion

// operation key scoped to the owner, the signed-in account and its binding
// version; length prefixes keep the parts unambiguous
fun voiceoverOperationPrefix(owner: String): String = "voiceover-removal:${owner.length}:$owner:"

/**
 * Owner "ab", account "x1", version 3 gives "voiceover-removal:2:ab:2:x1:3".
 */
fun voiceoverOperationOwner(owner: String, principal: SpeechPrincipal): String =
    "${voiceoverOperationPrefix(owner)}${principal.accountId.length}:" +
        "${principal.accountId}:${principal.bindingVersion}"
