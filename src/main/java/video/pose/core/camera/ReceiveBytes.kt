package video.pose.core.camera

import video.pose.core.transfer.ControlLink

/** Receives one byte payload from the pairing link. */
private suspend fun receiveBytes(link: ControlLink): ByteArray = link.incoming.receive()
