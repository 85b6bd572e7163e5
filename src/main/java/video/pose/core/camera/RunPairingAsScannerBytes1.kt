package video.pose.core.camera

import video.pose.core.transfer.ControlLink

/** Receives one byte payload from the pairing link. */
private suspend fun runPairingAsScannerBytes(link: ControlLink): ByteArray = link.incoming.receive()
