/*
 * Thrown when a different key tries to start while a call is still unfinished.
 */
package video.pose.app.pairing

import java.io.IOException

class PairingCallOwnedException : IOException("unfinished pairing HTTP call still owns transport")
