package video.pose.app.backup

import java.io.File
import kotlin.jvm.internal.Ref

class BackupEngine(
    private val files: BackupFiles = BackupFiles(),
) {
    private class BackupAbort(val reason: String) : Exception(reason)

    internal class Extract(val manifestBytes: ByteArray, val manifest: BackupManifest, val raw: Map<String, RawFile>)
    internal class RawFile(val file: File, val bytes: Long, val sha256: String)

    /** Writes the per-namespace layout of a backup job: splits, refs, media copies and remote-only counts. */
    private fun buildLayout(jobDir: File, extracted: Extract, records: Records) {
        for (namespace in extracted.manifest.content.map { it.namespace }) {
            val dir = childWithin(File(jobDir, "ns"), namespace).apply { File(this, "data").mkdirs(); File(this, "media").mkdirs() }
            // Split record files, one line per record line.
            records.splits[namespace]?.forEach { (group, lines) ->
                childWithin(dir, group).writeText(lines.joinToString("") { it + "\n" }, Charsets.UTF_8)
            }
            // Referenced-media list: one "ref\texpected" line per reference in this namespace.
            File(dir, "refs.tsv").writeText(
                records.refs[namespace].orEmpty().joinToString("") { (refName, mediaId) -> "$refName\t$mediaId\n" },
                Charsets.UTF_8,
            )
            // media.tsv: "entryId\tfileName" for each included media entry, copied under a random name.
            val mediaTsv = StringBuilder()
            for (entry in extracted.manifest.entries.filter { it.namespace == namespace && it.type in MEDIA_TYPES && it.availability == AVAIL_INCLUDED }) {
                // An included media entry without a path aborts the whole job.
                val mediaPath = entry.mediaPath ?: throw BackupAbort("checksum_mismatch")
                // getValue throws if the path was never extracted, instead of aborting with a
                // reason.
                val raw = extracted.raw.getValue(mediaPath)
                // Media is stored under a random name, so the manifest's path never chooses a file
                // name here; media.tsv keeps the entry-to-file link.
                val fileName = "${uuid()}.bin"
                val dest = File(dir, "media/$fileName")
                copyBounded(raw.file, dest)
                files.fsync(dest)
                mediaTsv.append(entry.entryId).append('\t').append(fileName).append('\n')
            }
            File(dir, "media.tsv").writeText(mediaTsv.toString(), Charsets.UTF_8)
            // Namespaces with no remote-only count get "0".
            File(dir, "remoteOnly.txt").writeText((records.remoteOnlyByNamespace[namespace] ?: 0).toString(), Charsets.UTF_8)
        }
    }

    /** Resolves [name] under [base], requiring the result to lie strictly inside [base]. */
    private fun childWithin(base: File, name: String): File {
        val child = File(base, name)
        val basePath = base.canonicalFile.toPath()
        val childPath = child.canonicalFile.toPath()
        // Canonical paths resolve ".." and symlinks first. Path.startsWith compares whole name
        // components, so a sibling like "ns2" is not inside "ns". The equality check rejects names
        // such as "" or "." that resolve to the base itself.
        if (childPath == basePath || !childPath.startsWith(basePath)) throw BackupAbort("checksum_mismatch")
        return child
    }

    private companion object {
        const val AVAIL_INCLUDED = "included"
        val MEDIA_TYPES: Set<String>

        /** Counts remote-only entries and pairs each present media ref with "media-ref". */
        fun scanRecord(remoteOnly: Ref.IntRef, content: List<MediaFileContent>): List<Pair<String, String>> {
            // Adds to the caller's counter without resetting it, so totals build up across calls.
            content.forEach { if (it.availability == "remote_only") remoteOnly.element++ }
            return content.mapNotNull { c -> c.mediaRef?.let { it to "media-ref" } }
        }
    }
}
