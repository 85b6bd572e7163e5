package video.pose.app.backup

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

class BackupEngine(
 private val spaceAvailable: () -> Long,
 private val limits: BackupLimits,
) {
 private class RawFile(val file: File, val bytes: Long, val sha256: String)
 private class BackupAbort(val reason: String) : Exception(reason)

 private class Extract(val manifestBytes: ByteArray, val manifest: BackupManifest, val raw: Map<String, RawFile>)

 private fun snapshotNamespaceOf(captured: BackupSnapshot): String? {
  /**
   * Insertion order keeps capturedNamespace first when present.
   */
  val found = linkedSetOf<String>()
  captured.capturedNamespace?.let { found.add(it) }
  captured.clips.forEach { found.add(it.namespace) }
  captured.cues.forEach { found.add(it.namespace) }
  captured.voiceovers.forEach { found.add(it.namespace) }
  captured.talk.forEach { found.add(it.namespace) }
  captured.keys.forEach { found.add(it.namespace) }
  captured.pendingTexts.forEach { found.add(it.namespace) }
  captured.pendingVoices.forEach { found.add(it.namespace) }
  captured.pendingReviewVoiceovers.forEach { found.add(it.namespace) }
  captured.pendingImports.forEach { found.add(it.namespace) }
  captured.pendingDemos.forEach { found.add(it.namespace) }
  captured.demos.forEach { found.add(it.namespace) }
  captured.transcripts.forEach { found.add(it.namespace) }
  captured.creationSidecars.forEach { found.add(it.namespace) }
  captured.markEdits.forEach { found.add(it.namespace) }
  captured.annotationDrafts.forEach { found.add(it.namespace) }
  captured.speechRequests.forEach { found.add(it.namespace) }
  captured.recordingJobs.forEach { found.add(it.namespace) }
  // more than one distinct namespace in a snapshot is refused.
  return when (found.size) {
   0 -> null
   1 -> found.first()
   else -> throw BackupAbort("malformed")
  }
 }

 private fun extractZip(source: BackupImportSourcePort, jobDir: File): Extract {
  val rawRoot = File(jobDir, "raw").also { it.mkdirs() }
  val seen = HashSet<String>()
  val raw = LinkedHashMap<String, RawFile>()
  var manifestBytes: ByteArray? = null
  var total = 0L
  try {
   ZipInputStream(BufferedInputStream(source.open())).use { zip ->
    while (true) {
     checkBudget()
     val entry = zip.nextEntry ?: break
     val name = entry.name
     // A repeated name would overwrite the file already written and its recorded digest, so
     // duplicates are refused rather than merged.
     if (name.isEmpty() || !seen.add(name)) throw BackupAbort("duplicate_entry")
     val digest = MessageDigest.getInstance("SHA-256")
     if (name == "manifest.json") {
      val buffered = ByteArrayOutputStream()
      var count = 0L
      // the manifest is kept in memory and written to disk, bounded by maxManifestBytes.
      FileOutputStream(File(rawRoot, "manifest.json")).use { out ->
       val buffer = ByteArray(BUFFER)
       while (true) {
        checkBudget()
        val read = zip.read(buffer)
        if (read <= 0) break
        count += read
        // Manifest bytes also count toward total, which later entries compare with maxTotalBytes.
        total += read
        if (count > limits.maxManifestBytes) throw BackupAbort("limit_exceeded")
        digest.update(buffer, 0, read)
        buffered.write(buffer, 0, read)
        out.write(buffer, 0, read)
       }
       out.flush()
       out.fd.sync()
      }
      manifestBytes = buffered.toByteArray()
     } else {
      // only dataset names and media paths are accepted.
      val allowed = name in BackupFormat.DATASETS || MEDIA_RELATIVE.matches(name)
      if (!allowed) throw BackupAbort("path_refused")
      val target = File(rawRoot, name)
      val rootPath = rawRoot.canonicalFile.toPath()
      val targetPath = target.canonicalFile.toPath()
      // Canonical paths resolve "..", so a name like "a/../../x" that passes the pattern still
      // ends up outside rawRoot and is refused here, as is a name resolving to rawRoot itself.
      if (!targetPath.startsWith(rootPath) || targetPath == rootPath) throw BackupAbort("path_refused")
      target.parentFile?.mkdirs()
      var entryBytes = 0L
      var sinceCheck = 0L
      FileOutputStream(target).use { out ->
       val buffer = ByteArray(BUFFER)
       while (true) {
        checkBudget()
        val read = zip.read(buffer)
        if (read <= 0) break
        entryBytes += read
        total += read
        sinceCheck += read
        // checked against actual bytes read, never the size the header claims.
        if (entryBytes > limits.maxEntryBytes || total > limits.maxTotalBytes) {
         throw BackupAbort("limit_exceeded")
        }
        // free space is checked every 4 MiB.
        if (sinceCheck >= 4L * 1024 * 1024) {
         if (spaceAvailable() < limits.reserveBytes) throw BackupAbort("no_space")
         sinceCheck = 0
        }
        digest.update(buffer, 0, read)
        out.write(buffer, 0, read)
       }
       out.flush()
       out.fd.sync()
      }
      // Lowercase hex, two digits per byte, so a SHA-256 gives 64 characters.
      val hex = digest.digest().joinToString("") { "%02x".format(it) }
      raw[name] = RawFile(target, entryBytes, hex)
     }
     zip.closeEntry()
    }
   }
  } catch (cap: BackupAbort) {
   throw cap
  } catch (_: ZipException) {
   throw BackupAbort("malformed")
  } catch (_: IOException) {
   throw BackupAbort("source_unreadable")
  }
  // An archive with no manifest entry is malformed even if every other entry was extracted.
  val bytes = manifestBytes ?: throw BackupAbort("malformed")
  val manifest = try {
   BackupContentJson.decodeManifest(String(bytes, Charsets.UTF_8))
  } catch (_: Exception) {
   throw BackupAbort("malformed")
  }
  return Extract(bytes, manifest, raw)
 }

 /**
  * The limit is checked before advance is called, so the caller's counter only sees accepted
  * bytes; exactly limit bytes is still allowed.
  */
 private fun readBounded(input: InputStream, limit: Long, digest: MessageDigest, advance: (Long) -> Unit): ByteArray {
  val out = ByteArrayOutputStream()
  val buffer = ByteArray(BUFFER)
  var count = 0L
  while (true) {
   checkBudget()
   val read = input.read(buffer)
   if (read <= 0) break
   count += read
   if (count > limit) throw BackupAbort("limit_exceeded")
   advance(read.toLong())
   digest.update(buffer, 0, read)
   out.write(buffer, 0, read)
  }
  return out.toByteArray()
 }

 private companion object {
  const val BUFFER = 64 * 1024
  /**
   * Refuses a leading slash and any NUL or backslash, but does not refuse ".." segments;
   * containment is enforced by the canonical path check.
   */
  val MEDIA_RELATIVE = Regex("""^(?:[^/\x00\\][^\x00\\]*)$""")
 }
}
