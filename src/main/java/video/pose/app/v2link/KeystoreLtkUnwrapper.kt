/*
 * Forwards LTK unwrapping to KeystoreCrypto, and is capture's default unwrapper.
 */
package video.pose.app.v2link

import video.pose.app.data.KeystoreCrypto

internal object KeystoreLtkUnwrapper : LtkUnwrapper {
  override fun unwrap(wrapped: String): String = KeystoreCrypto.unwrap(wrapped)
}
