package video.pose.app.control

import video.pose.core.control.PairingFact

/** The pairing-fact reader. Always empty. */
internal suspend fun emptyPairingFacts(): List<PairingFact> = emptyList()
