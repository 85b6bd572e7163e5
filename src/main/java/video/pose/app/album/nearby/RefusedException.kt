/*
 * An IOException whose message is nearby_refused_ followed by the code.
 */
package video.pose.app.album.nearby

import java.io.IOException

class RefusedException(code: String) : IOException("nearby_refused_$code")
