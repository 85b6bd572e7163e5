package video.pose.app.summary

import android.app.Application
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.captions.CaptionStatus

/** The tab lands on the newest summarized day; regenerating offers undo; too little content is a toast. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SummaryTabControllerTest {
    private val utc = ZoneId.of("UTC")
    private val today = LocalDate.of(2026, 12, 16)
    private val made = SummaryDay.new_(today.minusDays(1), utc)
    private var version = 7L
    private var generate: DaySummariesFetch<DaySummariesAnswer>? = null
    private val rendered = mutableListOf<List<Long>>()
    // A delete's answer; the delete waits until a test completes it.
    private var deleting: CompletableDeferred<DaySummariesFetch<Boolean>>? = null

    private fun answer() = DaySummariesAnswer(true, false, 0, listOf(DaySummaryRow(
        "en", CaptionStatus.READY, null, "en", DaySummaryContent("t", "o", emptyList(), emptyList(), emptyList()), null, 5L, version)))

    private val remote = object : DaySummariesRemote {
        override suspend fun settings(group: String, auto: Boolean, timeZone: String?) = DaySummariesFetch.Rejected
        override suspend fun days(group: String, days: List<LocalDate>, timeZone: String?) =
            DaySummariesFetch.Answer(DaySummaryDays(true, true, true, "UTC", days.map { DaySummaryDayInfo(0L, DayContent.LITTLE, false) }, today = today))
        override suspend fun list(group: String, lang: String?, before: Long?, limit: Int, timeZone: String?) =
            DaySummariesFetch.Answer(DaySummaryList(true, listOf(DaySummaryListItem(made.startMs, made.endMs, made.date, utc, "en", "en", false, "t", "o", null, "auto", 5L)), null, utc))
        override suspend fun generate(group: String, day: SummaryDay, lang: String?, baseVersion: Long?) =
            generate ?: run { version = 9L; DaySummariesFetch.Answer(answer()) }
        override suspend fun query(group: String, day: SummaryDay, lang: String?) = DaySummariesFetch.Answer(answer())
        override suspend fun delete(group: String, dayStartMs: Long) = deleting?.await() ?: DaySummariesFetch.Rejected
    }

    private val controller = SummaryTabController(remote, CoroutineScope(Dispatchers.Unconfined), { null }, { utc },
        { today.atStartOfDay(utc).toInstant().toEpochMilli() + 3_600_000 }, { _, _ -> }, { }, { _, start, previous, current ->
            rendered += listOf(start, previous, current) })

    @Test fun landsOnTheNewestDayThenRegeneratesWithAnUndoOffer() {
        controller.show("g1", null)
        val s = controller.state.value
        assertEquals(made.startMs, s.day?.startMs)
        assertEquals(DaySummaryView.READY, s.presentation.view)
        controller.update()
        assertEquals(listOf(listOf(made.startMs, 7L, 9L)), rendered)
        assertEquals(9L, controller.state.value.presentation.page?.version)
    }

    @Test fun tooLittleContentIsAToastAndKeepsThePage() {
        controller.show("g1", null)
        generate = DaySummariesFetch.TooLittle
        controller.update()
        val s = controller.state.value
        assertEquals(SummaryToast.TOO_LITTLE, s.toast)
        assertEquals(DaySummaryView.READY, s.presentation.view)
        assertEquals(emptyList<List<Long>>(), rendered)
    }

    @Test fun aDeleteAnsweredAfterMovingToAnotherDayKeepsThatDaysSummary() {
        controller.show("g1", null)
        val gate = CompletableDeferred<DaySummariesFetch<Boolean>>().also { deleting = it }
        // The newest day's summary is deleted; before the server answers, the user opens today.
        controller.delete()
        val other = SummaryDay.new_(today, utc)
        controller.open(other)
        assertNotNull(controller.state.value.answer)
        gate.complete(DaySummariesFetch.Answer(true))
        assertEquals(other.startMs, controller.state.value.day?.startMs)
        assertNotNull(controller.state.value.answer)
    }
}
