package video.pose.app.album.demos

/**
 * The upload phase machine: decides which step a row owes next and builds the
 * rows for each status change. Free of Android and I/O.
 */
object DemoUploadFlow {

    /**
     * A pending row reserves its import. A reserved row starts its import until
     * [importDone]; once done it stays idle until [importPublished], then publishes.
     */
    fun next(row: DemoUploadRow, importDone: Boolean, importPublished: Boolean): DemoUploadStep = when (row.uploadStatus) {
        DemoUploadStatus.PENDING -> DemoUploadStep.ReserveImport

        DemoUploadStatus.RESERVED -> if (!importDone) {
            DemoUploadStep.StartImport
        } else if (!importPublished) {
            // The import is finished but not published, so nothing is owed until a later pass sees
            // importPublished.
            DemoUploadStep.Idle
        } else {
            DemoUploadStep.Publish
        }

        // Settled or stopped rows owe nothing.
        DemoUploadStatus.PUBLISHED,
        DemoUploadStatus.REFUSED,
        DemoUploadStatus.SUSPENDED,
        -> DemoUploadStep.Idle
    }

    /** Return a demand to the pending queue, dropping the failure that stopped it. */
    fun retry(row: DemoUploadRow, changedAtMs: Long): DemoUploadRow =
        row.copy(status = DemoUploadStatus.PENDING.key, failure = null, changedAtMs = changedAtMs)

    /** Stop following this demand. */
    fun suspend(row: DemoUploadRow, changedAtMs: Long): DemoUploadRow =
        row.copy(status = DemoUploadStatus.SUSPENDED.key, changedAtMs = changedAtMs)

    /** Reopen a refused or suspended demand; any other row is returned unchanged. */
    fun resume(row: DemoUploadRow, changedAtMs: Long): DemoUploadRow = when (row.uploadStatus) {
        // Only stopped rows reopen, so a reserved or published row never falls back to pending.
        DemoUploadStatus.REFUSED,
        DemoUploadStatus.SUSPENDED,
        -> row.copy(status = DemoUploadStatus.PENDING.key, failure = null, changedAtMs = changedAtMs)

        else -> row
    }

    /**
     * Refusal keeps the version and stores the failure as a class code, not a message.
     */
    fun refused(row: DemoUploadRow, code: String, changedAtMs: Long): DemoUploadRow =
        row.copy(status = DemoUploadStatus.REFUSED.key, failure = code, changedAtMs = changedAtMs)

    /**
     * Reserving clears any earlier failure and records the given version.
     */
    fun reserved(row: DemoUploadRow, version: Long, changedAtMs: Long): DemoUploadRow =
        row.copy(
            status = DemoUploadStatus.RESERVED.key,
            failure = null,
            version = version,
            changedAtMs = changedAtMs,
        )

    /**
     * publishedAtMs takes changedAtMs, so a row published at 5000 is pruned by
     * prunePublished(owner, 6000) but not by prunePublished(owner, 5000).
     */
    fun published(row: DemoUploadRow, version: Long, changedAtMs: Long): DemoUploadRow =
        row.copy(
            status = DemoUploadStatus.PUBLISHED.key,
            failure = null,
            version = version,
            changedAtMs = changedAtMs,
            publishedAtMs = changedAtMs,
        )
}
