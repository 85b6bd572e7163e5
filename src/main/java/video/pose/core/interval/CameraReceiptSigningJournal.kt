/*
 * Wraps a camera journal so that both update forms pass each snapshot the block produces through
 * signing, while reads go straight to the delegate.
 */
package video.pose.core.interval

import video.pose.core.crypto.P256KeyPair

class CameraReceiptSigningJournal(private val delegate: CameraJournal, private val cameraKey: P256KeyPair) : CameraJournal {
    override suspend fun <T> update(block: (CameraSnapshot) -> Pair<CameraSnapshot, T>): T =
        delegate.update { before -> signed(block(before)) }

    override suspend fun <T> update(scope: CameraJournalScope, block: (CameraSnapshot) -> Pair<CameraSnapshot, T>): T =
        delegate.update(scope) { before -> signed(block(before)) }

    /**
     * The block's value is returned unchanged; only the snapshot's command records may be
     * replaced.
     */
    private fun <T> signed(result: Pair<CameraSnapshot, T>): Pair<CameraSnapshot, T> {
        var after = result.first; val value = result.second; var changed = false
        // A LinkedHashMap keeps the commands in the snapshot's own iteration order.
        val commands = LinkedHashMap<IntervalCommandKey, CommandRecord>()
        for ((key, original) in after.commands) {
            var record = original
            // Only stage-E records that fail verification with the camera's public key are signed;
            // records that already verify are kept, so repeated updates do not sign them again.
            if (CameraReceipts.isStageE(record) && !CameraReceipts.verify(record, cameraKey.publicSpki)) {
                changed = true
                record = CameraReceipts.sign(record, cameraKey)
            }
            commands[key] = record
        }
        // When no record was signed, the original snapshot object is returned rather than a copy.
        if (changed) after = after.copy(commands = commands)
        return after to value
    }

    override suspend fun read(): CameraSnapshot = delegate.read()

    override suspend fun read(scope: CameraJournalScope): CameraSnapshot = delegate.read(scope)
}
