package video.pose.app.pairing

import java.io.IOException

/** The exact pairing proof was revoked. */
class PairingProofRevokedException : IOException("exact pairing proof revoked")
