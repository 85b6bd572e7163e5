package video.pose.app.media.originals

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * The account's end of Upload Originals:
 *
 *  - the **credential** is [OriginalsNamespace]'s
 *  - **enrollment** is [OriginalsEnrollment]
 *  - a refusal is **marker-backed**: it is written to a file in [directory]
 *    and read back on construction, so it survives a restart.
 */
class OriginalsAccess(
    private val namespace: OriginalsNamespace,
    private val enrollment: OriginalsEnrollment,
    directory: File,
) : UploadCredentials {
    /**
     * Declared before [refusal], whose initializer reads it; property initializers run in order.
     */
    private val file = File(directory, REFUSED)

    /**
     * Restores a refusal from a previous run; an absent or invalid marker starts as null.
     */
    private val refusal = MutableStateFlow(read())

    /** The same answer as [current], as a flow. */
    override val access: Flow<UploadAccess> = combine(namespace.records, refusal) { record, refused ->
        accessOf(record, refused)
    }.distinctUntilChanged()

    /** Fired on a refusal. */
    @Volatile
    var onRefused: () -> Unit = {}

    /** The current answer. */
    fun current(): UploadAccess = accessOf(namespace.records.value, refusal.value)

    /**
     * Branch order matters: a stored refusal blocks only when a credential exists, and an
     * enrollment block counts only when none does.
     */
    private fun accessOf(record: OriginalsRecord?, refused: String?): UploadAccess = when {
        record?.origin == null -> UploadAccess.NotConfigured
        record.credential != null -> refused?.let { UploadAccess.Blocked(it, true) } ?: UploadAccess.Ready
        record.enrollmentBlocked != null -> UploadAccess.Blocked(record.enrollmentBlocked, false)
        else -> UploadAccess.Missing
    }

    /** Delegates to [OriginalsEnrollment.ensure]. */
    override suspend fun enroll(revalidate: Boolean) = enrollment.ensure(revalidate = revalidate)

    /** A reason is authored by a foreign gate: accept only its stable shape. */
    override suspend fun refused(reason: String) {
        // Anything outside REASON becomes "refused", so foreign text never reaches the flow or the
        // marker.
        val local = reason.takeIf { it.matches(REASON) } ?: "refused"
        store(local)
        runCatching { onRefused() } // a failing listener is ignored
    }

    override suspend fun accepted() = store(null)

    /** Stores a fetched credential, replacing any present, then clears the refusal. */
    suspend fun repair(credential: String) {
        withContext(Dispatchers.IO) { namespace.storeCredential(credential, repair = true) }
        store(null) // cleared only after the credential is stored
    }

    private suspend fun store(reason: String?) {
        // The flow changes before the disk write; a failed write is swallowed, so the marker can
        // lag the flow.
        if (refusal.value == reason) return
        refusal.value = reason
        withContext(Dispatchers.IO) {
            runCatching {
                if (reason == null) {
                    Files.deleteIfExists(file.toPath())
                } else {
                    // Written beside the marker and renamed over it, so read() never sees a
                    // partial file.
                    val tmp = File("${file.path}.tmp")
                    Files.newByteChannel(
                        tmp.toPath(),
                        setOf(
                            StandardOpenOption.CREATE,
                            StandardOpenOption.WRITE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            LinkOption.NOFOLLOW_LINKS,
                        ),
                    ).use { it.write(ByteBuffer.wrap(reason.encodeToByteArray())) }
                    check(tmp.renameTo(file)) { "cannot publish the refusal" }
                }
            }
        }
    }

    private fun read(): String? = try {
        val path = file.toPath()
        // 64 bytes fits the longest valid reason of 64 ASCII letters; links, directories and
        // larger files count as no refusal.
        if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= MAX_BYTES) {
            file.readText().takeIf { it.matches(REASON) }
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        const val REFUSED = "credential-refused"
        private val REASON = Regex("^[a-z_]{1,64}$")
        private const val MAX_BYTES = 64L
    }
}
