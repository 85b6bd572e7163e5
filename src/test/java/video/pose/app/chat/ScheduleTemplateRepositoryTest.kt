/*
 * Drives ScheduleTemplateRepository.save against an in-memory Store that plays the server side of
 * ScheduleTemplatesPort, and caches into a JSON file in a temporary directory. Store answers a
 * push in one of two ways. If the op's base revision differs from its own, it returns a conflict
 * carrying its current revision. Otherwise it bumps the revision and echoes the op back. Its pull
 * always returns null, so only the push path is exercised, and each test checks both the base
 * revisions sent and what the repository then caches.
 */
package video.pose.app.chat

import android.app.Application
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Saving an edited schedule template: a conflict is retried once on the server's revision; no answer is Unavailable. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScheduleTemplateRepositoryTest {
    private val blocks = listOf(ChatSchedule.Activity("Warm up", 10, ChatSchedule.Type.COACH))
    private val file = Files.createTempDirectory("templates").resolve("t.json").toFile()

    /** The store side: holds one template at [revision] and answers pushes like the server. */
    private class Store(var revision: Long, val answer: Boolean = true) : ScheduleTemplatesPort {
        // Base revision of each pushed op, in push order, so a test can see whether a retry used
        // the server's revision.
        val bases = mutableListOf<Long>()
        override suspend fun pull(after: Long): ScheduleTemplates.Page? = null
        override suspend fun push(ops: List<ScheduleTemplates.Op>): List<ScheduleTemplates.OpResult>? {
            if (!answer) return null
            // single() throws if a push carries zero or several ops, so each save here must push
            // exactly one.
            val op = ops.single()
            bases += op.baseRevision
            if (op.baseRevision != revision) {
                // The conflict answer renames the template "theirs" but keeps the pushed
                // activities and reports the store's revision, which is the base the retry is
                // expected to use.
                return listOf(ScheduleTemplates.OpResult(op.opId, ScheduleTemplate(op.id, "theirs", op.activities, revision), "conflict"))
            }
            revision++
            return listOf(ScheduleTemplates.OpResult(op.opId, ScheduleTemplate(op.id, op.name, op.activities, revision), null))
        }
    }

    @Test fun conflictRetriesOnServerRevision() = runBlocking {
        val store = Store(revision = 5)
        val repo = ScheduleTemplateRepository(store, file)
        // Base 3 against store revision 5: the first push conflicts, the retry on base 5 succeeds
        // and moves the store to 6, so bases ends as [3, 5]; the expected result carries the name
        // without its surrounding spaces.
        val saved = repo.save(ScheduleTemplate("t_0011223344556677", "Mine", blocks, revision = 3), " Evening ", blocks)
        assertEquals(listOf(3L, 5L), store.bases)
        assertEquals(ScheduleTemplateRepository.Saved.Ok(ScheduleTemplate("t_0011223344556677", "Evening", blocks, 6)), saved)
        assertEquals(listOf("Evening"), repo.cached().map { it.name })
    }

    @Test fun noAnswerIsUnavailable() = runBlocking {
        val repo = ScheduleTemplateRepository(Store(revision = 0, answer = false), file)
        // A store built with answer = false returns null from every push; saving a brand-new
        // template (null) then yields Unavailable and leaves the cache empty.
        assertEquals(ScheduleTemplateRepository.Saved.Unavailable, repo.save(null, "New", blocks))
        assertEquals(emptyList<ScheduleTemplate>(), repo.cached())
    }
}
