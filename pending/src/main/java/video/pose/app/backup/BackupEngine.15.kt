package video.pose.app.backup

import java.io.File

internal class BackupEngine(
    private val files: BackupFiles,
    private val store: BackupArchiveStore,
    private val limits: BackupLimits,
) {
    /** Aborts an export with a short reason code. */
    private class BackupAbort(val reason: String) : Exception(reason)

    /** A reference to an entry, with the entry type it must have. */
    private class PendingRef(val ref: String, val expected: String)

    /** A media file copied into the export stage, with its size and checksums. */
    private class StagedMedia(
        val file: File,
        val path: String,
        val bytes: Long,
        val sha256: String,
        val crc: Long,
    )

    /** Staged datasets and manifest entries of one namespace. */
    class StagedNamespace(val namespace: String, val originArchiveId: String?) {
        val datasets = linkedMapOf<String, StringBuilder>()
        val entries = mutableListOf<ManifestEntry>()
        val seen = HashSet<String>()
    }

    /** State of one export: staged namespaces, media files and pending references. */
    inner class ExportSession(private val mediaIncluded: Boolean) {
        var remoteOnly = 0

        private val staged = linkedMapOf<String, StagedNamespace>()
        private val mediaFiles = linkedMapOf<String, StagedMedia>()
        private val refs = mutableListOf<PendingRef>()

        /** Loads [wanted] and every namespace their references point to. */
        suspend fun loadClosure(wanted: Collection<String>) {
            val queue = ArrayDeque(wanted)
            while (queue.isNotEmpty()) {
                checkBudget()
                val namespace = queue.removeFirst()
                if (namespace in staged) continue
                loadImported(namespace)
                for (pendingRef in refs) {
                    val owner = pendingRef.ref.substringBefore(':')
                    if (owner !in queue) queue.addLast(owner)
                }
            }
        }

        fun referencedNamespaces(): Set<String> =
            refs.map { it.ref.substringBefore(':') }.toSet()

        /** Checks that every reference names a staged entry of the expected type. */
        fun validateRefs() {
            val types = HashMap<String, String>()
            for (namespaceStage in staged.values) {
                for (manifestEntry in namespaceStage.entries) {
                    types["${manifestEntry.namespace}:${manifestEntry.entryId}"] = manifestEntry.type
                }
            }
            for (ref in refs) {
                val type = types[ref.ref] ?: throw BackupAbort("unknown_entry")
                val allowed = if (ref.expected == "media-ref") {
                    type in MEDIA_TYPES
                } else {
                    type == ref.expected
                }
                if (!allowed) throw BackupAbort("unknown_entry")
            }
        }

        fun allEntries(): List<ManifestEntry> = staged.values.flatMap { it.entries }
            .sortedWith(compareBy({ it.namespace }, { it.entryId }, { it.type }))

        /** Reads one namespace's datasets, references and entries, staging included media whose hash matches. */
        private suspend fun loadImported(namespace: String) {
            val row = store.archive(namespace) ?: throw BackupAbort("unknown_entry")
            remoteOnly += row.remoteOnly
            val namespaceStage = StagedNamespace(namespace, row.originArchiveId)
            staged[namespace] = namespaceStage

            for (dataset in BackupFormat.DATASETS) {
                checkBudget()
                val file = files.datasetFile(namespace, dataset) ?: continue
                if (!file.isFile) continue
                if (file.length() > limits.maxDatasetBytes) {
                    throw BackupAbort("limit_exceeded")
                }
                for (line in file.readText(Charsets.UTF_8).split('\n')) {
                    if (line.isEmpty()) continue
                    namespaceStage.datasets.getOrPut(dataset) { StringBuilder() }.append(line).append('\n')
                }
            }

            val refFile = File(files.namespaceDir(namespace), "refs.tsv")
            if (refFile.isFile) {
                for (line in refFile.readText(Charsets.UTF_8).split('\n')) {
                    if (line.isEmpty()) continue
                    val fields = line.split('\t')
                    val ref = fields.getOrNull(0).orEmpty()
                    if (ref.isNotEmpty()) refs.add(PendingRef(ref, fields.getOrNull(1) ?: "media-ref"))
                }
            }

            for (entryRow in store.entries(namespace)) {
                var path: String? = null
                var availability = "excluded"
                if (entryRow.type in MEDIA_TYPES && mediaIncluded &&
                    entryRow.availability == "included" &&
                    entryRow.path != null
                ) {
                    val source = files.mediaFile(namespace, entryRow.path)
                    if (source != null && source.isFile && hashOf(source) == entryRow.sha256) {
                        val staged = copyInto(source, entryRow.sha256)
                        mediaFiles[staged.path] = staged
                        path = staged.path
                        availability = "included"
                    }
                }
                namespaceStage.entries.add(
                    ManifestEntry(
                        namespace = namespace,
                        entryId = entryRow.entryId,
                        type = entryRow.type,
                        logicalId = entryRow.logicalId,
                        bytes = entryRow.bytes,
                        sha256 = entryRow.sha256,
                        path = path,
                        availability = availability,
                    ),
                )
            }
        }

        /** Records one dataset line and its manifest entry. */
        private fun record(
            namespace: StagedNamespace,
            dataset: String,
            type: String,
            entryNamespace: String,
            entryId: String,
            logicalId: String,
            line: String,
        ) {
            if (entryNamespace != namespace.namespace) throw BackupAbort("malformed")
            entry(namespace, type, entryId, logicalId, line)
            namespace.datasets.getOrPut(dataset) { StringBuilder() }.append(line).append('\n')
        }

        /** Records a nested object as an entry, using its canonical form. */
        private fun nested(namespace: StagedNamespace, type: String, entryId: String, logicalId: String, value: Any?) {
            entry(namespace, type, entryId, logicalId, canonicalNested(value))
        }
    }
}
