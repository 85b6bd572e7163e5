package video.pose.app.summary

import org.junit.Assert.assertEquals
import org.junit.Test
import video.pose.app.ui.AppLanguage

/** The line a summary chat shows while its assistant searches: the count it found. */
class ChatStageTextTest {
    @Test fun searchStagesShowTheCountTheyFound() {
        val was = AppLanguage.choice
        AppLanguage.choice = "en"
        try {
            assertEquals("Web · 3 results", chatStageText(ChatStage(ChatStageKind.WEB, found = 3)))
            assertEquals("Channel · 2 found", chatStageText(ChatStage(ChatStageKind.SEARCHING, found = 2)))
        } finally {
            AppLanguage.choice = was
        }
    }
}
