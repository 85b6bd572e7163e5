/*
 * Keeps one device identity record as JSON on disk, with the in-memory view of it that the rest of
 * the app reads. Reads refuse symbolic links, oversized files and files that change while being
 * read, then parse strictly and validate. Writes go to a temporary file that is forced to storage,
 * renamed over the record, and followed by syncs of the directory and its parent. Every load or
 * write ends in publishState, which pushes a ticketed snapshot through a two-phase observer
 * protocol and the records flow. Observer callbacks run under the namespace lock and must not call
 * back into the namespace.
 */
package video.pose.app.media.originals

import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.BuildConfig
import video.pose.app.media.DirectorySync
import video.pose.app.media.OsDirectorySync
import video.pose.app.media.UnsafeMediaPathException
import video.pose.core.crypto.Crypto
import video.pose.core.crypto.P256KeyPair
import video.pose.core.util.Ids
import video.pose.core.util.toBase64

/**
 * The device identity of the originals system: one `namespace.json` in the namespace directory.
 *
 * The record stores the public key, the private key, the enrolled origin, and either a credential or
 * an enrollment block. The origin is frozen once set: the same identity cannot be repointed at another
 * origin. A repair may replace only the credential or block while the origin is unchanged.
 *
 * Concurrency: every read and publish within the process runs in a synchronized method, so a read and
 * a publish of the same identity never interleave.
 */
class OriginalsNamespace(
    private val dir: File,
    private val directorySync: DirectorySync = OsDirectorySync,
    private val newIdentity: () -> Pair<String, P256KeyPair> = { Ids.device() to Crypto.generateP256KeyPair() },
    private val allowLoopback: Boolean = BuildConfig.DEBUG,
    private val production: Boolean = false,
) {
    // Has no equals override, so tickets compare by identity and every publication creates one
    // that matches nothing earlier.
    class PublicationTicket
    // While observers run their before callbacks, the current snapshot already carries the new
    // ticket but a null record and usable false.
    class PublicationSnapshot(
        val ticket: PublicationTicket,
        val record: OriginalsRecord?,
        val usable: Boolean,
    )
    // publishState never uses REGISTERED; only observePublications passes it, to a newly added
    // observer.
    enum class PublicationCause {
        REGISTERED,
        RECORD,
        CHANGED,
        MISSING,
        MALFORMED,
        NOT_DURABLE,
        TRANSIENT,
    }

    // The three-argument before delegates to the one-argument form by default, so implementers
    // must supply before(ticket) and after, and may override the richer form to see the next
    // record and its cause.
    interface PublicationObserver {
        fun before(
            ticket: PublicationTicket,
            next: OriginalsRecord?,
            cause: PublicationCause,
        ) = before(ticket)

        /** Runs inside the namespace lock. */
        fun after(publication: PublicationSnapshot)
        fun before(ticket: PublicationTicket)
    }
    // close removes the observer under the namespace lock; calling it from inside a publication
    // callback fails the outsidePublicationObserver check.
    class PublicationObservation internal constructor(
        val initial: PublicationSnapshot,
        private val detach: () -> Unit,
    ) : AutoCloseable {
        override fun close() = detach()
    }

    private val file = File(dir, RECORD)
    // Receives the full new contents before being renamed onto file, so file never holds a partly
    // written record.
    private val temp = File(dir, "$RECORD.tmp")
    // True once the record's bytes and directory entries have been forced to storage; unavailable
    // clears it so the next load forces them again before anything is published as usable.
    @Volatile private var durable = false
    private val durableRecord = MutableStateFlow<OriginalsRecord?>(null)

    /** The record last published, or null while the namespace is unavailable. */
    val records: StateFlow<OriginalsRecord?> = durableRecord
    // Volatile so publicationSnapshot and isCurrentUsable can read it without taking the lock.
    @Volatile private var publication = PublicationSnapshot(PublicationTicket(), null, false)
    // Keys are fresh objects, so one observer instance registered twice gets two entries;
    // iteration follows registration order.
    private val publicationObservers = LinkedHashMap<Any, PublicationObserver>()
    private var notifyingPublicationObserver = false
    fun publicationSnapshot(): PublicationSnapshot = publication
    // A ticket stays valid only until the next publication replaces it, so a holder can detect
    // that its view is stale.
    fun isCurrentUsable(ticket: PublicationTicket) =
        publication.let { it.ticket == ticket && it.usable }
    private fun outsidePublicationObserver() = check(!notifyingPublicationObserver) {
        "namespace IO or registration from publication observer"
    }
    // Catches Exception but not Error; the flag is cleared in finally even when the observer
    // throws.
    private fun notifyPublicationObserver(observer: PublicationObserver, call: PublicationObserver.() -> Unit) {
        notifyingPublicationObserver = true
        try {
            observer.call()
        } catch (_: Exception) {
            // A failing observer does not interrupt the publication.
        } finally {
            notifyingPublicationObserver = false
        }
    }
    // Replays the current snapshot to the new observer, before then after, while holding the lock,
    // so it sees the starting state before any later publication reaches it.
    @Synchronized
    fun observePublications(observer: PublicationObserver): PublicationObservation {
        outsidePublicationObserver()
        // At most 16 observers; the 17th registration fails with IllegalArgumentException.
        require(publicationObservers.size < MAX_PUBLICATION_OBSERVERS) { "namespace publication observer limit" }
        val key = Any()
        publicationObservers[key] = observer
        val initial = publication
        notifyPublicationObserver(observer) {
            before(initial.ticket, initial.record, PublicationCause.REGISTERED)
        }
        notifyPublicationObserver(observer) { after(initial) }
        return PublicationObservation(initial) {
            synchronized(this) {
                outsidePublicationObserver()
                publicationObservers.remove(key)
            }
        }
    }
    // Two nulls are the same; a null and a record never are.
    private fun sameLogicalRecord(left: OriginalsRecord?, right: OriginalsRecord?) =
        if (left != null && right != null) left.sameLogicalAs(right) else left == right
    private fun publishState(
        record: OriginalsRecord?,
        usable: Boolean,
        cause: PublicationCause,
    ) {
        val previous = publication
        // Skips the whole publication, with no new ticket and no callbacks, when nothing
        // observable changed.
        if (previous.usable == usable && sameLogicalRecord(previous.record, record)) return
        val ticket = PublicationTicket()
        runCatching {
            Log.i(
                LOG_TAG,
                "publishState ${if (record == null) "null" else "record"} cause=$cause " +
                    "usable=$usable thread=${Thread.currentThread().name}",
            )
        }
        // Interim state: the old ticket stops being current before observers are told, and the new
        // ticket is not yet usable.
        publication = PublicationSnapshot(ticket, null, false)
        // The observer list is captured once so both phases reach the same observers.
        val observers = publicationObservers.values.toList()
        observers.forEach { observer -> notifyPublicationObserver(observer) {
            before(ticket, record, cause)
        } }
        // The flow changes after every before callback and ahead of every after callback.
        durableRecord.value = record
        val committed = PublicationSnapshot(ticket, record, usable)
        publication = committed
        observers.forEach { observer -> notifyPublicationObserver(observer) { after(committed) } }
    }
    // Publishes before clearing durable; an unchanged null unusable state publishes nothing but
    // still clears it.
    private fun unavailable(cause: PublicationCause) {
        publishState(null, false, cause)
        durable = false
    }
    // Usable only for a durable record with an origin and a credential and no block; a record
    // lacking a credential is still published, but as unusable.
    private fun publish(record: OriginalsRecord): OriginalsRecord {
        publishState(
            record,
            durable && record.origin != null && record.credential != null && record.enrollmentBlocked == null,
            PublicationCause.RECORD,
        )
        return record
    }
    // The published record is captured before reading so failures can decide whether to keep it.
    private fun loadDurably(): OriginalsRecord? {
        val published = publication.record
        val record = try {
            read()
        } catch (failure: InterruptedIOException) {
            logLoadFailed(failure)
            throw failure
        } catch (failure: OriginalsRecordReadException) {
            logLoadFailed(failure)
            // A transient read failure keeps an already published record visible and drops the
            // state only when nothing was published.
            if (published == null) unavailable(PublicationCause.TRANSIENT)
            throw failure
        } catch (failure: Exception) {
            // Any other read failure, such as an unsafe path or a malformed record, withdraws the
            // published record.
            logLoadFailed(failure)
            unavailable(PublicationCause.MALFORMED)
            throw failure
        }
        return try {
            if (record == null) {
                unavailable(PublicationCause.MISSING)
                null
            } else {
                // A different record first passes through the unavailable state, which also clears
                // durable so the new contents are forced before publication.
                if (!sameLogicalRecord(published, record)) unavailable(PublicationCause.CHANGED)
                establishDurability()
                publish(record)
            }
        } catch (failure: Exception) {
            logLoadFailed(failure)
            unavailable(PublicationCause.NOT_DURABLE)
            // ClosedByInterruptException is rethrown as an InterruptedIOException so callers see
            // one interruption type.
            interruption(failure)?.let { throw it }
            throw failure
        }
    }
    private fun logLoadFailed(failure: Exception) {
        runCatching {
            Log.w(
                LOG_TAG,
                "load failed ${failure.javaClass.simpleName} cause=" +
                    failure.cause?.javaClass?.simpleName +
                    " thread=${Thread.currentThread().name} interrupted=${Thread.currentThread().isInterrupted}",
            )
        }
    }
    // Returns null for non-interrupt failures; for both interrupt kinds it re-asserts the thread's
    // interrupt flag.
    private fun interruption(failure: Exception): InterruptedIOException? {
        if (failure is InterruptedIOException) {
            Thread.currentThread().interrupt()
            return failure
        }
        if (failure is ClosedByInterruptException) {
            Thread.currentThread().interrupt()
            return InterruptedIOException("originals namespace IO interrupted").apply {
                initCause(failure)
            }
        }
        return null
    }

    /**
     * The idempotent entrance: returns the namespace if it exists and is valid; if it is missing and no
     * data exists, it issues a new identity when creation is allowed.
     */
    @Synchronized
    fun admit(
        kind: String = "debug-proof",
        createAllowed: Boolean = true,
        dataExists: () -> Boolean,
    ): OriginalsRecord {
        outsidePublicationObserver()
        // A malformed or unreadable record throws here, so admit never overwrites it with a new
        // identity.
        loadDurably()?.let { return it }
        if (dataExists()) {
            throw OriginalsRecordException(
                "the namespace identity is missing but its database or media exist; no new identity is created",
            )
        }
        check(createAllowed) { "only foreground entry may create a production identity" }
        val (deviceId, key) = newIdentity()
        // The new identity has no origin, credential or block; in production validated also
        // requires the kind production-originals-v3, so the default kind is accepted only outside
        // production.
        return write(OriginalsRecord(
            kind,
            deviceId,
            key.publicSpki.toBase64(),
            key.privatePkcs8.toBase64(),
            null,
            null,
            null,
            if (production) "recording-intervals-v4" else null,
        ).validated())
    }

    @Synchronized fun load(): OriginalsRecord? {
        outsidePublicationObserver()
        return loadDurably()
    }

    /**
     * Binds the identity to the first origin it is given. The same origin again returns the record
     * unchanged; a repoint is not permitted.
     */
    @Synchronized
    fun freezeOrigin(origin: String): OriginalsRecord {
        outsidePublicationObserver()
        // Reads the record from disk on every call rather than trusting the published state.
        val record = current()
        if (record.origin == origin) return record
        check(record.origin == null) {
            "the namespace is bound to another origin; it cannot be repointed"
        }
        // validated rejects an origin that is not already in canonical form.
        return write(record.copy(origin = origin).validated())
    }

    @Synchronized fun storeCredential(credential: String, repair: Boolean = false): OriginalsRecord {
        outsidePublicationObserver()
        // Accepts 1 to 4096 printable ASCII characters, excluding space.
        require(TOKEN.matches(credential)) { "credential is not a printable token" }
        val record = current()
        check(record.origin != null) { "the origin is frozen before a credential exists" }
        // Storing the same credential again with no block is a no-op that returns the existing
        // record.
        if (record.credential == credential && record.enrollmentBlocked == null) return record
        // Without repair, storing needs neither a credential nor a block; for example, a blocked
        // record with repair false fails here, while repair true replaces the block with the
        // credential.
        check(repair || record.credential == null && record.enrollmentBlocked == null) {
            "a credential or a block exists; only a repair replaces it"
        }
        return write(record.copy(credential = credential, enrollmentBlocked = null).validated())
    }

    /** Stores a durable enrollment block unless a credential exists. */
    @Synchronized fun block(reason: String): OriginalsRecord {
        outsidePublicationObserver()
        val record = current()
        // A credential always wins over a block, and a different reason replaces an earlier block.
        if (record.credential != null || record.enrollmentBlocked == reason) return record
        return write(record.copy(enrollmentBlocked = reason).validated())
    }

    // Goes through the synchronized load, which re-enters the lock already held by the caller.
    private fun current(): OriginalsRecord =
        load() ?: error("no originals namespace")

    // Returns false only when the path does not exist; a symlink or non-directory throws, so
    // neither read nor write follows a redirected directory.
    private fun realDirectory(): Boolean {
        val attributes = try {
            Files.readAttributes(
                dir.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
        } catch (_: NoSuchFileException) {
            return false
        } catch (failure: IOException) {
            throw metadataFault(failure)
        }
        if (attributes.isSymbolicLink) {
            throw UnsafeMediaPathException("the originals namespace directory is a symbolic link")
        }
        if (!attributes.isDirectory) {
            throw UnsafeMediaPathException("the originals namespace directory is not a directory")
        }
        return true
    }

    // Checked in order: interrupt exceptions, then a pending interrupt flag, otherwise a read
    // exception that loadDurably treats as transient.
    private fun metadataFault(failure: IOException): IOException {
        interruption(failure)?.let { return it }
        if (Thread.currentThread().isInterrupted) {
            return InterruptedIOException("originals namespace metadata read interrupted").apply {
                initCause(failure)
            }
        }
        return OriginalsRecordReadException(failure)
    }

    private fun read(): OriginalsRecord? {
        if (!realDirectory()) return null
        val path = file.toPath()
        val attributes = try {
            Files.readAttributes(
                path,
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
        } catch (_: NoSuchFileException) {
            return null
        } catch (failure: IOException) {
            throw metadataFault(failure)
        }
        // A record reached through a link or a special file is rejected as malformed.
        if (attributes.isSymbolicLink || !attributes.isRegularFile) {
            throw OriginalsRecordException("the originals namespace record is not a regular file")
        }
        // The 16 KiB cap is checked before the buffer is allocated from the reported size.
        if (attributes.size() > MAX_RECORD_BYTES) {
            throw OriginalsRecordException("the originals namespace record is too large")
        }
        val data = ByteArray(attributes.size().toInt())
        try {
            Files.newByteChannel(
                path,
                setOf(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS),
            ).use { channel ->
                val buffer = ByteBuffer.wrap(data)
                // Reaching end of file before the buffer fills means the file shrank since its
                // size was read.
                while (buffer.hasRemaining()) {
                    if (channel.read(buffer) < 0) {
                        throw OriginalsRecordException("the originals namespace record changed while read")
                    }
                }
                // Any extra byte means the file grew.
                if (channel.read(ByteBuffer.allocate(1)) > 0) {
                    throw OriginalsRecordException("the originals namespace record changed while read")
                }
            }
        } catch (failure: OriginalsRecordException) {
            // Own exceptions pass through unchanged so loadDurably still classifies them as
            // malformed.
            throw failure
        } catch (failure: Exception) {
            throw readFailure(failure)
        }
        return try {
            // Invalid UTF-8 throws instead of being replaced, so the record is rejected rather
            // than altered.
            parse(data.decodeToString(throwOnInvalidSequence = true)).validated()
        } catch (failure: OriginalsRecordException) {
            throw failure
        } catch (failure: Exception) {
            throw OriginalsRecordException(
                "the originals namespace record is unreadable; it is not replaced",
                failure,
            )
        }
    }

    // Like metadataFault, except non-IO failures count as malformed rather than transient.
    private fun readFailure(failure: Exception): Exception {
        interruption(failure)?.let { return it }
        if (Thread.currentThread().isInterrupted) {
            return InterruptedIOException("originals namespace read interrupted").apply {
                initCause(failure)
            }
        }
        return if (failure is IOException) {
            OriginalsRecordReadException(failure)
        } else {
            OriginalsRecordException(
                "the originals namespace record is unreadable; it is not replaced",
                failure,
            )
        }
    }
    // Forces the existing file and its directory entries once, then skips until durable is
    // cleared.
    private fun establishDurability() {
        if (durable) return
        FileChannel.open(file.toPath(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use {
            it.force(true)
        }
        directorySync.sync(dir)
        // Syncs the parent too, so the namespace directory's own entry is durable.
        dir.absoluteFile.parentFile?.let(directorySync::sync)
        durable = true
    }
    private fun write(record: OriginalsRecord): OriginalsRecord {
        // A different record is unpublished before the disk changes, so observers never see the
        // old record as current during the write.
        if (!sameLogicalRecord(publication.record, record)) unavailable(PublicationCause.CHANGED)
        // Rechecks after a failed mkdirs so a directory created concurrently is accepted.
        if (!realDirectory() && !dir.mkdirs() && !realDirectory()) {
            throw IOException("cannot create the originals namespace directory")
        }
        if (Files.isSymbolicLink(file.toPath())) {
            throw UnsafeMediaPathException("the originals namespace record is a symbolic link")
        }
        val data = serialize(record).encodeToByteArray()
        // Uses the same cap as read, so any record written here can be read back.
        if (data.size > MAX_RECORD_BYTES) {
            throw IllegalStateException("the originals namespace record would be too large")
        }
        FileChannel.open(
            temp.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            ByteBuffer.wrap(data).let { buffer ->
                while (buffer.hasRemaining()) channel.write(buffer)
            }
            // Forced before the rename so the renamed file already has durable contents.
            channel.force(true)
        }
        if (!temp.renameTo(file)) throw IOException("cannot publish the originals namespace record")
        // Makes the rename durable before the record is published as durable.
        directorySync.sync(dir)
        dir.absoluteFile.parentFile?.let(directorySync::sync)
        durable = true
        return publish(record)
    }

    // Every member is always written, with absent values as JSON null, so the output matches
    // parse's exact member set.
    private fun serialize(r: OriginalsRecord) = buildJsonObject {
        put("version", if (production) 2 else 1)
        if (production) put("controlProtocol", r.controlProtocol)
        put("kind", r.kind)
        put("deviceId", r.deviceId)
        put("publicSpki", r.publicSpkiBase64)
        put("privatePkcs8", r.privatePkcs8Base64)
        put("origin", r.origin)
        put("credential", r.credential)
        put("enrollmentBlocked", r.enrollmentBlocked)
    }.toString()

    private fun parse(text: String): OriginalsRecord {
        val o = Json.parseToJsonElement(text) as? JsonObject
            ?: throw OriginalsRecordException("originals namespace record is not an object")
        // The member set must match exactly; a missing or extra key is rejected.
        if (o.keys != if (production) MEMBERS + "controlProtocol" else MEMBERS) {
            throw OriginalsRecordException("originals namespace record has unexpected members")
        }
        val version = o["version"] as? JsonPrimitive
        // The version must be a JSON number whose text is exactly 2 in production or 1 otherwise;
        // a quoted "1" or 1.0 fails.
        if (version == null
            || version.isString
            || version.content != if (production) "2" else "1") {
            throw OriginalsRecordException("originals namespace record version")
        }
        // Missing or null means absent; a number, boolean, array or object throws.
        fun text(name: String): String? {
            val element = o[name]
            if (element == null || element == JsonNull) return null
            return (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: throw OriginalsRecordException("originals namespace record: $name")
        }
        fun required(name: String) = text(name)
            ?: throw OriginalsRecordException("originals namespace record lacks $name")
        return OriginalsRecord(
            required("kind"),
            required("deviceId"),
            required("publicSpki"),
            required("privatePkcs8"),
            text("origin"),
            text("credential"),
            text("enrollmentBlocked"),
            if (production) required("controlProtocol") else null,
        )
    }

    /** A namespace without a valid key pair, or with a credential before an origin, is invalid. */
    private fun OriginalsRecord.validated(): OriginalsRecord {
        fun invalid(what: String): Nothing =
            throw OriginalsRecordException("originals namespace record: $what")
        if (!KIND.matches(kind)) invalid("kind")
        // A production-v3 record naming another well-formed protocol version, for example
        // recording-intervals-v3, raises OriginalsProtocolException instead of a generic invalid
        // record.
        if (production && kind == "production-originals-v3" &&
            controlProtocol != "recording-intervals-v4" &&
            controlProtocol?.matches(PROTOCOL_NAME) == true
        ) throw OriginalsProtocolException(controlProtocol)
        if (production && (
                kind != "production-originals-v3" ||
                    controlProtocol != "recording-intervals-v4"
                )
        ) invalid("production protocol or kind")
        if (!production && controlProtocol != null) invalid("proof protocol")
        if (!DEVICE_ID.matches(deviceId)) invalid("deviceId")
        // The pair counts as valid only if a signature over a probe tied to deviceId verifies with
        // the public key; any decoding or signing failure counts as invalid.
        val keysValid = try {
            val spki = Base64.getDecoder().decode(publicSpkiBase64)
            val privateKey = Base64.getDecoder().decode(privatePkcs8Base64)
            val probe = "pose-originals-namespace:$deviceId".encodeToByteArray()
            Crypto.verifyP256(spki, probe, Crypto.signP256(privateKey, probe))
        } catch (_: Exception) {
            false
        }
        if (!keysValid) invalid("key pair")
        origin?.let {
            val canonical = try {
                OriginalsOrigin.parse(it, allowLoopback)
            } catch (_: IllegalArgumentException) {
                invalid("origin")
            }
            // The stored origin must equal its canonical parse exactly.
            if (canonical != it) invalid("origin")
        }
        if (credential != null && !TOKEN.matches(credential)) invalid("credential")
        if (enrollmentBlocked != null && !BLOCK.matches(enrollmentBlocked)) invalid("enrollmentBlocked")
        // An origin is required before a credential or a block, and a record never holds both.
        if (origin == null && (credential != null || enrollmentBlocked != null)) {
            invalid("credential or block without an origin")
        }
        if (credential != null && enrollmentBlocked != null) invalid("credential and block together")
        return this
    }

    companion object {
        const val RECORD = "namespace.json"
        const val VERSION = 1
        /**
         * 16 KiB, that is 16384 bytes, for both reading and writing.
         */
        const val MAX_RECORD_BYTES = 16 * 1024

        /**
         * dev_ followed by 32 lowercase hex digits.
         */
        val DEVICE_ID = Regex("""^dev_[0-9a-f]{32}$""")
        internal val TOKEN = Regex("""^[\x21-\x7e]{1,4096}$""")
        /**
         * A lowercase letter, then at most 31 lowercase letters, digits or hyphens.
         */
        private val KIND = Regex("""^[a-z][a-z0-9-]{0,31}$""")
        private val BLOCK = Regex("""^[a-z_]{1,64}$""")
        /**
         * Version numbers run from 1 to 9999 with no leading zero.
         */
        private val PROTOCOL_NAME = Regex("""^recording-intervals-v[1-9][0-9]{0,3}$""")
        private val MEMBERS = setOf(
            "version", "kind", "deviceId", "publicSpki", "privatePkcs8", "origin",
            "credential", "enrollmentBlocked",
        )
        private const val MAX_PUBLICATION_OBSERVERS = 16
        private const val LOG_TAG = "PoseOriginals"
    }
}
