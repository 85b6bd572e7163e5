package video.pose.app.ui.album

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import video.pose.app.album.MediaRef
import video.pose.app.album.RunPosterKey
import video.pose.app.ui.media.MediaRunLookup
import video.pose.app.ui.media.MediaSearchItem
import video.pose.app.ui.media.MediaSearchRunLookup
import video.pose.app.ui.t
import video.pose.core.album.ServerRunAvailability

// Resolve step of the media chooser: looks up the demo or the runs for a picked
// item and updates the selection state. Results that arrive after the search
// query or lookup generation changed are dropped.
fun resolve(item: MediaSearchItem) {
                // Only one lookup runs at a time, and nothing more can be picked once four items
                // are chosen.
                if (resolving != null || chosen.size >= 4) return
                resolving = item.key
                failed = failed - item.key
                // The query and generation are captured so a late result can tell that the search
                // moved on and be dropped.
                val queryAtStart = search.query
                val generationAtStart = lookupGeneration
                fun isCurrent() = lookupGeneration == generationAtStart && model.state.value.query == queryAtStart
                resolutionJob = scope.launch {
                    try {
                        val demoId = item.demoId
                        if (demoId != null) {
                            val entry = ports.demo(demoId)
                            // This stops a cancelled job before it touches state, and the
                            // staleness check follows it.
                            ensureActive()
                            if (!isCurrent()) return@launch
                            entry?.let { published ->
                                fetchedDemos = fetchedDemos + (published.id to published)
                                val source = CompareSource.Demo(published)
                                if (singleSelect) onPick(source) else if (!published.audio) onToggle(source) else notice = t("Audio can't be compared", "音频不能对比")
                            }
                        } else {
                            // The lookup is cached per item, so picking it again continues paging;
                            // a null from ports.runs ends without caching.
                            val lookup = walks.getOrPut(item.key) {
                                MediaSearchRunLookup(item, ports.runs(item.group) ?: return@launch)
                            }
                            val result = lookup.next()
                            ensureActive()
                            if (!isCurrent()) return@launch
                            // More keeps the cached lookup and marks the item as continuable.
                            if (result == MediaRunLookup.More) {
                                continuation += item.key
                                return@launch
                            }
                            continuation -= item.key
                            // Missing drops the cached lookup, so the next pick starts fresh.
                            if (result == MediaRunLookup.Missing) walks.remove(item.key)
                            val record = (result as? MediaRunLookup.Found)?.run ?: return@launch
                            val rider = item.riderId ?: return@launch
                            // Each camera angle that was recorded becomes one choice.
                            val rows = record.contributions
                                .filter { it.availability != ServerRunAvailability.NOT_RECORDED }
                                .map { angle ->
                                    CompareChoice(
                                        CompareSource.Run(
                                            MediaRef.Run(rider, record.sessionId, record.runId),
                                            angle.cameraId,
                                        ),
                                        item.title ?: record.defaultTitle ?: t("Video", "视频"),
                                        item.person.orEmpty(),
                                        item.atMs,
                                        posterPath = { CompareRunPicture(RunPosterKey(angle.cameraId, record.sessionId, record.runId), posters) },
                                        hasAudio = record.audio,
                                    )
                                }
                            val found = resolvedRuns + rows
                            // Resolving the same run twice must not list its angles twice.
                            resolvedRuns = found.distinctBy { CompareSelection.key(it.source) }
                            refreshRuns()
                            // Multi-select refuses audio runs, as it does for demos.
                            if (singleSelect) {
                                rows.firstOrNull()?.let { onPick(it.source) }
                            } else if (record.audio) {
                                notice = t("Audio can't be compared", "音频不能对比")
                            } else {
                                rows.firstOrNull()?.let { onToggle(it.source) }
                            }
                        }
                        model.commit()
                    } finally {
                        // A stale job leaves resolving alone, because a newer lookup owns it.
                        if (isCurrent()) {
                            failed = failed + item.key
                            resolving = null
                        }
                    }
                }
            }
