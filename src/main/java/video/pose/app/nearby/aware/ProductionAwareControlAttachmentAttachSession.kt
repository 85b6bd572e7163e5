/*
 * Wraps the authority's ltk lookup as a suspending per-peer key function.
 */
package video.pose.app.nearby.aware

import video.pose.app.v2link.FrozenBleAuthority

private fun attachSessionKey(
    auth: FrozenBleAuthority
): suspend (String) -> ByteArray? = { peer: String -> auth.ltk(peer) }
