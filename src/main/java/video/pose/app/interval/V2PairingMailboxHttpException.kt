/*
 * An IOException carrying the failing HTTP status code, also placed in its message.
 */
package video.pose.app.interval

import java.io.IOException

class V2PairingMailboxHttpException(val status: Int) :
    IOException("v2 pairing mailbox HTTP $status")
