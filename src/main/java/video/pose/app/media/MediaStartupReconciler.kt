package video.pose.app.media

import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import video.pose.app.interval.PoseV2Database
import video.pose.core.media.AssetState
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.DirectoryIteratorException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * The startup reconciliation pass for one camera, split into a DB-only front half
 * ([reconcileCritical]) and a bounded disk tail ([inventory]).
 *
 * 1. Staged recovery: each STAGED asset is inspected, hashed, made durable and sealed; assets
 *    that fail are recorded as [SourceIssue]s and left in place.
 * 2. WRITING streams left over from the last process are closed out in one transaction.
 * 3. The inventory walks the media root under one shared entry budget, reports unindexed files
 *    and rowless stream directories, and sweeps unreferenced `.tmp` files in swept streams.
 *
 * Every step is bounded by [Limits]; staged recovery and the inventory keep resume cursors, so
 * repeated passes continue where the previous one stopped.
 */
class MediaStartupReconciler internal constructor(
    internal val db: PoseV2Database,
    /** Owned media-tree root. */
    private val mediaRoot: File,
    internal val limits: Limits = Limits(),
    /** Dispatcher the reconciliation phases run on. */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** Durability primitive override; defaults to [AndroidAssetFiles] over [mediaRoot]. */
    durability: SourceDurability? = null,
    /** Measurement hook: receives a per-phase marker (no-op by default). */
    internal val trace: (String) -> Unit = {},
    /** Elapsed-time clock. */
    internal val nowElapsedMs: () -> Long,
) {
    internal val dao: MediaIndexDao get() = db.mediaIndexDao()
    // The default is built only when the first asset reaches the durable step.
    private val durability: SourceDurability by lazy {
        durability ?: AndroidAssetFiles(mediaRoot)
    }
    // Kept absolute so paths listed under it relativize to "dir/file" form.
    private val root: Path = mediaRoot.absoluteFile.toPath()

    /** The full pass: [reconcileCritical] followed by [inventory]. */
    suspend fun reconcile(cameraId: String): Summary = withContext(ioDispatcher) {
        // The front half's result feeds the disk tail directly.
        inventory(reconcileCritical(cameraId))
    }

    /**
     * The DB-only front half: staged recovery + WRITING abandonment. A crash here only delays
     * the work; the next pass repeats it.
     */
    suspend fun reconcileCritical(cameraId: String): Critical = withContext(ioDispatcher) {
        // (a) Touch the writable database first so opening it is traced as its own phase.
        db.openHelper.writableDatabase
        trace("rcDbOpen")
        val staged = recoverStaged(cameraId)
        trace("rcStaged recovered=${staged.recoveredCount} issues=${staged.issueCount}")
        // (b) WRITING abandonment scan + writes; one extra row tells whether the list was capped.
        val writing = dao.startupWritingStreams(cameraId, limits.maxWritingStreams + 1)
        trace("rcWriting n=${writing.size}")
        val bounded = writing.take(limits.maxWritingStreams)
        val abandoned = ArrayList<String>()
        if (bounded.isNotEmpty()) {
            // One atomic write transaction for the closeouts.
            db.withTransaction { reconcileCriticalBlock(bounded, abandoned, cameraId) }
        }
        trace("rcAbandoned n=${abandoned.size}")
        // Only streams closed out in this pass are passed on, and the inventory sweeps temps in
        // these.
        Critical(
            cameraId = cameraId,
            writingStreamIds = bounded.mapTo(LinkedHashSet()) { it.streamId },
            abandonedStreamIds = abandoned,
            staged = staged,
            writingStreamsTruncated = writing.size > limits.maxWritingStreams,
        )
    }

    /** The disk tail (best-effort: converges on a later pass). */
    suspend fun inventory(critical: Critical): Summary = withContext(ioDispatcher) {
        val cameraId = critical.cameraId
        // The inventory reuses the stagedAfterOrdinal column to hold its position. The suffixed
        // keys keep it apart from the staged cursor, which is keyed by the bare camera id.
        val resumeAt = dao.recoveryCursor(cameraId + INVENTORY_POSITION)?.stagedAfterOrdinal ?: 0L
        // Totals of an unfinished cycle carry over; a fresh cycle starts from zero.
        val resumed = resumeAt > 0L
        val walk = Inventory(
            cameraId = cameraId,
            writingStreamIds = critical.writingStreamIds,
            resumeAt = resumeAt,
            unindexedCount = if (resumed) {
                // The counts were stored as Long and fit back into Int because they were Int when
                // written.
                dao.recoveryCursor(cameraId + INVENTORY_UNINDEXED)?.stagedAfterOrdinal?.toInt() ?: 0
            } else {
                0
            },
            rowlessCount = if (resumed) {
                dao.recoveryCursor(cameraId + INVENTORY_ROWLESS)?.stagedAfterOrdinal?.toInt() ?: 0
            } else {
                0
            },
            unreadBefore = resumed &&
                (dao.recoveryCursor(cameraId + INVENTORY_UNREAD)?.stagedAfterOrdinal ?: 0L) != 0L,
        )
        walk.run()
        // Cursors are written only after the walk returns, so a cancelled walk leaves the previous
        // cursors and the next pass repeats the same range.
        // The four cursor rows are written in one transaction so they always move together.
        db.withTransaction {
            dao.putRecoveryCursor(MediaRecoveryCursorRow(cameraId + INVENTORY_POSITION, walk.next))
            dao.putRecoveryCursor(MediaRecoveryCursorRow(cameraId + INVENTORY_UNINDEXED, walk.unindexedCount.toLong()))
            dao.putRecoveryCursor(MediaRecoveryCursorRow(cameraId + INVENTORY_ROWLESS, walk.rowlessCount.toLong()))
            // The unread flag is stored as 1 or 0.
            dao.putRecoveryCursor(MediaRecoveryCursorRow(cameraId + INVENTORY_UNREAD, if (walk.unread) 1L else 0L))
        }
        val staged = critical.staged
        Summary(
            abandonedStreamIds = critical.abandonedStreamIds,
            deletedTempFileCount = walk.deletedTemps,
            retainedUnindexedRelativePaths = walk.unindexed,
            retainedRowlessStreamDirs = walk.rowless,
            retainedUnindexedCount = walk.unindexedCount,
            retainedRowlessDirectoryCount = walk.rowlessCount,
            protectedTempFileCount = walk.protectedTemps,
            recoveredStagedCount = staged.recoveredCount,
            recoveredStagedAssetIds = staged.recovered,
            stagedSourceIssueCount = staged.issueCount,
            stagedSourceIssues = staged.issues,
            stagedRecoveryTruncated = staged.truncated,
            writingStreamsTruncated = critical.writingStreamsTruncated,
            inventoryTruncated = walk.truncated,
            inventoryResumedAt = resumeAt,
            inventoryNextAt = walk.next,
        )
    }

    private suspend fun recoverStaged(cameraId: String): StagedResult {
        var recovered = 0
        val promoted = ArrayList<String>()
        var issues = 0
        val sourceIssues = ArrayList<SourceIssue>()
        // A single index instance serves every seal in this pass.
        val index = RoomMediaIndex(db)
        // The byte budget is shared by every asset in this pass.
        var verifyBudgetLeft = limits.maxVerifyBytes
        var examined = 0
        var pageAfter = 0L
        var truncated: Boolean

        // Durable asset-ordinal cursor: a resumed pass starts after the last asset an earlier
        // pass handled (promoted or recorded as an issue).
        val cursor = dao.recoveryCursor(cameraId)
        val resumeAfterOrdinal = cursor?.stagedAfterOrdinal ?: 0L
        pageAfter = resumeAfterOrdinal
        // A cursor-less pass reads from the start. A resumed pass wraps once, with the cursor as
        // the ceiling of the second range.
        var wrapped = resumeAfterOrdinal == 0L

        suspend fun nextPage(limit: Int): List<MediaAssetRow> {
            // Before the wrap, rows after the cursor are read up to the end. After it, the cursor
            // caps the range, so the pass ends where it began.
            val ceiling = if (wrapped && resumeAfterOrdinal > 0L) resumeAfterOrdinal else Long.MAX_VALUE
            val page = dao.stagedAssets(cameraId, pageAfter, ceiling, limit)
            // An empty page after the wrap means the whole staged set was covered. An empty first
            // range wraps once, restarting from ordinal 0.
            if (page.isNotEmpty() || wrapped) return page
            wrapped = true
            pageAfter = 0L
            return dao.stagedAssets(cameraId, 0L, resumeAfterOrdinal, limit)
        }

        var budgetExhausted = false
        // Issues count toward maxStagedAssets as well as recoveries.
        pages@ while (examined < limits.maxStagedAssets) {
            val page = nextPage(minOf(limits.stagedPageSize, limits.maxStagedAssets - examined))
            if (page.isEmpty()) break // covered to EOF
            for (row in page) {
                currentCoroutineContext().ensureActive()
                var reason = inspect(row)
                if (reason == null) {
                    // The byte budget is enforced per asset: a capture larger than what is left
                    // STOPS recovery for this pass instead of being hashed.
                    if (row.sizeBytes > verifyBudgetLeft) { budgetExhausted = true; break }
                    verifyBudgetLeft -= row.sizeBytes
                    reason = verify(row)
                }
                if (reason == null) reason = durableStep(row)
                if (reason == null) reason = finalizeStep(index, row)
                // The asset is handled (promoted or recorded) ⇒ the cursor may move past it.
                pageAfter = row.captureOrdinal
                examined++
                if (reason == null) {
                    recovered++
                    if (promoted.size < limits.maxExamples) promoted += row.assetId
                } else {
                    issues++
                    if (sourceIssues.size < limits.maxExamples) sourceIssues += SourceIssue(row.assetId, reason)
                }
            }
            if (budgetExhausted) break@pages
        }
        // Truncated when the byte budget stopped the pass or staged rows remain.
        truncated = if (budgetExhausted) true else nextPage(1).isNotEmpty()
        // The cursor is kept only while work remains; otherwise it is cleared.
        val newCursor = if (truncated) pageAfter else 0L
        // The cursor row is written only when its value changes.
        if (newCursor != resumeAfterOrdinal) dao.putRecoveryCursor(
            MediaRecoveryCursorRow(cameraId, newCursor)
        )
        return StagedResult(recovered, promoted, issues, sourceIssues, truncated)
    }

    private fun inspect(row: MediaAssetRow): String? {
        // A path that cannot be resolved inside the media root is reported as unsafe.
        val path = ownedPath(row.relativePath) ?: return UNSAFE_SOURCE_PATH
        val attributes = try {
            attributes(path)
        } catch (_: NoSuchFileException) {
            return SOURCE_MISSING
        } catch (_: IOException) {
            return SOURCE_UNREADABLE
        }
        return when {
            // Attributes are read without following links, so a symlink is seen as a link and
            // rejected.
            attributes.isSymbolicLink -> UNSAFE_SOURCE_PATH
            !attributes.isRegularFile -> SOURCE_NOT_REGULAR_FILE
            attributes.size() != row.sizeBytes -> SOURCE_SIZE_MISMATCH
            // An asset larger than the whole per-pass budget could never be hashed, so it becomes
            // an issue instead of stopping every pass at the same place.
            row.sizeBytes > limits.maxVerifyBytes -> SOURCE_EXCEEDS_BUDGET
            else -> null
        }
    }

    private suspend fun verify(row: MediaAssetRow): String? {
        val path = ownedPath(row.relativePath) ?: return UNSAFE_SOURCE_PATH
        return try {
            val before = attributes(path)
            // A fresh digest is used for each asset.
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            Files.newByteChannel(path, setOf(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))
                .use { channel ->
                    val buffer = ByteBuffer.allocate(HASH_CHUNK_BYTES)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        buffer.clear()
                        val read = channel.read(buffer)
                        // A negative read marks end of file.
                        if (read < 0) break
                        total += read
                        // Reject before hashing bytes that can only disprove the declared size.
                        if (total > row.sizeBytes) return SOURCE_CHANGED
                        buffer.flip()
                        digest.update(buffer)
                    }
                }
            // Attributes are compared before and after the read, so a file rewritten, resized or
            // replaced (a different fileKey) while it was hashed is rejected even if its length
            // still matches.
            val after = attributes(path)
            when {
                total != row.sizeBytes -> SOURCE_CHANGED
                !after.isRegularFile -> SOURCE_CHANGED
                after.size() != before.size() -> SOURCE_CHANGED
                after.lastModifiedTime() != before.lastModifiedTime() -> SOURCE_CHANGED
                after.fileKey() != before.fileKey() -> SOURCE_CHANGED
                // The digest is rendered as lowercase hex, two digits per byte (0x0a becomes
                // "0a"), so it matches only a lowercase sha256Hex.
                digest.digest().joinToString("") { "%02x".format(it) } != row.sha256Hex -> SOURCE_SHA256_MISMATCH
                else -> null
            }
        } catch (_: NoSuchFileException) {
            // A file that disappears after inspect passed is reported as changed, not missing.
            SOURCE_CHANGED
        } catch (_: IOException) {
            SOURCE_UNREADABLE
        }
    }

    private fun durableStep(row: MediaAssetRow): String? = try {
        durability.ensureDurable(row.relativePath)
        null
    } catch (exception: AssetDurabilityException) {
        if (exception.unsupported) SOURCE_DURABILITY_UNSUPPORTED else SOURCE_DURABILITY_FAILED
    } catch (_: UnsafeMediaPathException) {
        UNSAFE_SOURCE_PATH
    } catch (_: IOException) {
        SOURCE_DURABILITY_FAILED
    }

    private suspend fun finalizeStep(index: RoomMediaIndex, row: MediaAssetRow): String? = try {
        val live = index.assetFromRow(row)
        index.seal(live.copy(state = AssetState.SEALED))
        null
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // The caller records the generic reason as an issue.
        FINALIZE_REJECTED
    }

    private fun attributes(path: Path): BasicFileAttributes = Files.readAttributes(
        path,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )

    private fun ownedPath(relativePath: String): Path? = try {
        OwnedMediaPath.resolve(mediaRoot.absoluteFile, relativePath).toPath()
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: UnsafeMediaPathException) {
        null
    }

    // Only direct children of the media root that are real directories, not symlinks, are walked.
    private fun isOwnedDirectory(directory: File): Boolean =
        directory.absoluteFile.parentFile == mediaRoot.absoluteFile &&
            directory.isDirectory &&
            !Files.isSymbolicLink(directory.toPath())

    /** Output of the DB-only front half ([reconcileCritical]); feeds [inventory]. */
    class Critical internal constructor(
        val cameraId: String,
        internal val writingStreamIds: Set<String>,
        val abandonedStreamIds: List<String>,
        internal val staged: StagedResult,
        internal val writingStreamsTruncated: Boolean,
    )

    /**
     * The global directory inventory: walks the media root in stable name order with one shared
     * budget of `limits.maxInventoryEntries` filesystem entries for the whole pass. Entries before
     * [resumeAt] were handled by an earlier pass and are only passed over; when the budget runs
     * out the walk stops and [next] tells the following pass where to resume.
     *
     * - unindexed finalized files are reported and retained;
     * - stream directories without any row are reported and retained; directories owned by
     *   another camera are skipped;
     * - `.tmp` files are deleted only in swept streams (WRITING at startup, or abandoned with
     *   [GAP_REASON] and marked by a `#inventory.sweep:` cursor), and only when neither the temp
     *   nor its finalized twin is indexed.
     */
    internal inner class Inventory(
        private val cameraId: String,
        private val writingStreamIds: Set<String>,
        private val resumeAt: Long,
        var unindexedCount: Int,
        var rowlessCount: Int,
        unreadBefore: Boolean,
    ) {
        var cycleEnded = false
        var deletedTemps = 0
        var dirsListed = 0
        var filesExamined = 0
        private var position = 0L
        var protectedTemps = 0
        var queries = 0
        var truncated = false
        var next = resumeAt
        val unindexed: MutableList<String> = ArrayList()
        val rowless: MutableList<String> = ArrayList()
        private var budget = limits.maxInventoryEntries
        var unread = unreadBefore
            private set

        val budgetLeft: Int
            get() = budget

        val passedCount: Long
            get() = minOf(position, resumeAt)

        private fun step(): Step {
            // Entries before resumeAt advance the position without spending budget, so one
            // position counter numbers the same entries in every pass.
            if (position < resumeAt) {
                position++
                return Step.PASSED
            }
            if (budget <= 0) return Step.UNREACHED
            budget--
            position++
            return Step.EXAMINE
        }

        suspend fun run() {
            if (!OwnedMediaPath.isSafeRoot(mediaRoot)) {
                // A missing root has nothing to inventory; anything else there is left unwalked.
                truncated = mediaRoot.exists() || Files.isSymbolicLink(mediaRoot.toPath())
                return
            }
            if (!walkRoot()) {
                truncated = true
                // Deleted temps no longer occupy a position in the next pass's walk.
                next = position - deletedTemps
                return
            }
            // A full cycle clears the position, so the next pass starts fresh and resets the
            // carried totals. Unread entries still mark the pass truncated.
            cycleEnded = true
            truncated = unread
            next = 0L
        }

        private suspend fun walkRoot(): Boolean {
            for (entry in sorted(root)) {
                val step = step()
                if (step == Step.UNREACHED) return false
                val dir = entry.toFile()
                val isDirectory = try {
                    // This read follows links, so a symlinked directory is still looked up and may
                    // count as rowless. isOwnedDirectory below keeps the walk out of it.
                    Files.readAttributes(entry, BasicFileAttributes::class.java).isDirectory
                } catch (_: NoSuchFileException) {
                    false
                } catch (_: IOException) {
                    unread = true
                    false
                }
                if (!isDirectory) continue
                queries++
                val stream = dao.stream(dir.name)
                // Another camera's directory is skipped with its whole subtree, so its children
                // take no positions or budget.
                if (stream != null && stream.cameraId != cameraId) continue
                // Rowless directories are counted only when examined, so a resumed pass never
                // counts one twice. Carried-over totals cover the earlier ones.
                if (stream == null && step == Step.EXAMINE) {
                    rowlessCount++
                    if (rowless.size < limits.maxExamples) rowless += dir.name
                }
                if (!isOwnedDirectory(dir)) continue
                val sweepTemps = when {
                    dir.name in writingStreamIds -> true
                    // A gap-abandoned stream is swept only while its sweep cursor row exists.
                    // Abandonment alone does not allow deleting its temps.
                    stream != null && stream.status == "ABANDONED" && stream.endReason == GAP_REASON -> {
                        val decision = dao.recoveryCursor(cameraId + INVENTORY_SWEEP + dir.name)
                        queries++
                        decision != null
                    }
                    else -> false
                }
                if (!walk(entry, sweepTemps, IndexedUnder(dir.name))) return false
            }
            return true
        }

        private suspend fun walk(dir: Path, sweepTemps: Boolean, indexed: IndexedUnder): Boolean {
            for (child in sorted(dir)) {
                val step = step()
                if (step == Step.UNREACHED) return false
                val attrs = try {
                    attributes(child)
                } catch (_: NoSuchFileException) {
                    continue
                } catch (_: IOException) {
                    unread = true
                    continue
                }
                if (attrs.isSymbolicLink) continue
                if (attrs.isDirectory) {
                    // Directories are descended even while PASSED, because their children hold
                    // positions that must be counted to reach resumeAt.
                    if (!walk(child, sweepTemps, indexed)) return false
                } else if (attrs.isRegularFile && step == Step.EXAMINE) {
                    file(child, sweepTemps, indexed)
                }
            }
            return true
        }

        private suspend fun file(path: Path, sweepTemps: Boolean, under: IndexedUnder) {
            // joinToString("/") builds the key from path names, so it matches stored "dir/file"
            // paths whatever the platform separator.
            val relative = root.relativize(path).joinToString("/")
            filesExamined++
            val indexed = under.contains(relative)
            if (!relative.endsWith(TEMP_SUFFIX)) {
                if (!indexed) {
                    unindexedCount++
                    if (unindexed.size < limits.maxExamples) unindexed += relative
                }
                return
            }
            val finalName = relative.removeSuffix(TEMP_SUFFIX)
            // The cached per-directory index is checked first, so a protected temp costs no extra
            // queries.
            if (indexed || under.contains(finalName)) {
                protectedTemps++
                return
            }
            if (sweepTemps) {
                // These lookups also catch rows whose paths lie outside this directory's range.
                val referenced = dao.assetByRelativePath(relative) != null ||
                    dao.assetByRelativePath(finalName) != null
                queries += 2
                if (referenced) {
                    protectedTemps++
                    return
                }
                try {
                    // A temp that vanished before deletion is not counted.
                    if (Files.deleteIfExists(path)) deletedTemps++
                } catch (_: IOException) {
                    unread = true
                }
            }
        }

        private suspend fun sorted(dir: Path): List<Path> {
            dirsListed++
            val entries = ArrayList<Path>()
            try {
                Files.newDirectoryStream(dir).use { stream ->
                    for (entry in stream) {
                        currentCoroutineContext().ensureActive()
                        entries.add(entry)
                    }
                }
            } catch (_: IOException) {
                unread = true
                return emptyList()
            } catch (_: DirectoryIteratorException) {
                unread = true
                return emptyList()
            }
            // Name order makes positions reproducible across passes. Directory streams return
            // entries in no defined order.
            entries.sortBy { it.fileName.toString() }
            return entries
        }

        /** The indexed relative paths under one stream directory, loaded by one range query on first use. */
        private inner class IndexedUnder(private val dirName: String) {
            /**
             * Null until the first file asks, so directories without files cost no query.
             */
            private var paths: Set<String>? = null

            suspend fun contains(relative: String): Boolean {
                var known = paths
                if (known == null) {
                    queries++
                    // '0' follows '/', so the range covers exactly the paths under "dirName/".
                    known = dao.assetPathsInRange("$dirName/", "${dirName}0").toHashSet()
                    paths = known
                }
                return relative in known
            }
        }
    }

    /** How the inventory treats one filesystem entry under the shared budget. */
    private enum class Step { PASSED, EXAMINE, UNREACHED }

    /** What one startup reconciliation found and repaired. */
    data class Summary(
        val abandonedStreamIds: List<String>,
        val deletedTempFileCount: Int,
        val retainedUnindexedRelativePaths: List<String>,
        val retainedRowlessStreamDirs: List<String>,
        /** True totals behind the (capped) example lists. */
        val retainedUnindexedCount: Int,
        val retainedRowlessDirectoryCount: Int,
        /** `.tmp` files spared because they or their finalized twin are indexed. */
        val protectedTempFileCount: Int,
        val recoveredStagedCount: Int,
        val recoveredStagedAssetIds: List<String>,
        val stagedSourceIssueCount: Int,
        val stagedSourceIssues: List<SourceIssue>,
        val stagedRecoveryTruncated: Boolean,
        val writingStreamsTruncated: Boolean,
        val inventoryTruncated: Boolean,
        val inventoryResumedAt: Long = 0,
        val inventoryNextAt: Long = 0,
    ) {
        /** True ⇔ any item needs another startup's attention. */
        val recoveryPending: Boolean
            get() =
                retainedUnindexedCount > 0 ||
                    retainedRowlessDirectoryCount > 0 ||
                    stagedSourceIssueCount > 0 ||
                    stagedRecoveryTruncated ||
                    writingStreamsTruncated ||
                    inventoryTruncated
    }

    /** One asset whose bytes failed startup verification and the evidence-preserving reason. */
    data class SourceIssue internal constructor(val assetId: String, val reason: String)

    /** Staged-recovery outcome (consumers see the folded [Summary] fields). */
    class StagedResult internal constructor(
        val recoveredCount: Int,
        val recovered: List<String>,
        val issueCount: Int,
        val issues: List<SourceIssue>,
        val truncated: Boolean,
    )

    /** Explicit bounds for one reconciliation pass. */
    data class Limits(
        /** Staged rows read per database page. */
        val stagedPageSize: Int = 64,
        /** Upper bound on staged assets EXAMINED per pass. */
        val maxStagedAssets: Int = 256,
        /** Per-pass byte budget for hashing staged assets; an asset that does not fit stops the pass. */
        val maxVerifyBytes: Long = 1024L * 1024L * 128L,
        /** WRITING streams per camera per pass; repeated startups close the rest out. */
        val maxWritingStreams: Int = 256,
        /** GLOBAL filesystem-entry budget of the inventory walk, for the whole pass. */
        val maxInventoryEntries: Int = 4_096,
        /** Capped example lists; the TRUE totals ride in the summary fields. */
        val maxExamples: Int = 32,
    ) {
        init {
            // Zero or negative limits are rejected, because several loops rely on positive bounds
            // to make progress.
            require(
                stagedPageSize > 0 && maxStagedAssets > 0 && maxVerifyBytes > 0 &&
                    maxWritingStreams > 0 && maxInventoryEntries > 0 && maxExamples > 0,
            ) { "reconciliation limits must be positive" }
        }
    }

    companion object {
        /** Reason recorded for streams abandoned by startup reconciliation. */
        const val GAP_REASON = "startup-reconciliation: stream was WRITING at last process exit"

        private const val TEMP_SUFFIX = ".tmp"
        /**
         * Read buffer of 64 KiB per hashing step.
         */
        private const val HASH_CHUNK_BYTES = 64 * 1024
        private const val INVENTORY_POSITION = "#inventory"
        private const val INVENTORY_ROWLESS = "#inventory.rowless"
        private const val INVENTORY_SWEEP = "#inventory.sweep:"
        private const val INVENTORY_UNINDEXED = "#inventory.unindexed"
        private const val INVENTORY_UNREAD = "#inventory.unread"
        const val SOURCE_MISSING = "source_missing"
        const val SOURCE_UNREADABLE = "source_unreadable"
        const val UNSAFE_SOURCE_PATH = "unsafe_source_path"
        const val SOURCE_NOT_REGULAR_FILE = "source_not_regular_file"
        const val SOURCE_SIZE_MISMATCH = "source_size_mismatch"
        const val SOURCE_EXCEEDS_BUDGET = "source_exceeds_verification_budget"
        const val SOURCE_CHANGED = "source_changed_during_verification"
        const val SOURCE_SHA256_MISMATCH = "source_sha256_mismatch"
        const val SOURCE_DURABILITY_UNSUPPORTED = "source_durability_unsupported"
        const val SOURCE_DURABILITY_FAILED = "source_durability_failed"
        /** Generic reason recorded when sealing a verified asset fails. */
        const val FINALIZE_REJECTED = "finalize_rejected"
    }
}
