/*
 * Checks the translation helpers and the login gate. English and zh-Hans take the two inline
 * templates and fill the {key} placeholders. Other languages look up the English template in
 * keys.json and take the same index from their own table, falling back to English where the entry
 * is null or the table is missing. The reset clears the global language choice and the string
 * reader.
 */
package video.pose.app.ui

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.account.AccountState

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TranslationTest {
    @After fun reset() {
        AppLanguage.choice = null
        Strings.reader = null
    }

    @Test fun englishAndChineseUseTheirTemplatesWithPlaceholdersFilled() {
        AppLanguage.choice = "en"
        assertEquals("3 clips from Ann", t("{n} clips from {name}", "{name} 的 {n} 个片段", "n" to 3, "name" to "Ann"))
        AppLanguage.choice = "zh-Hans"
        assertEquals("Ann 的 3 个片段", t("{n} clips from {name}", "{name} 的 {n} 个片段", "n" to 3, "name" to "Ann"))
    }

    @Test fun otherLanguagesReadTheTablesAndFallBackToEnglish() {
        // Stands in for the asset reader: keys.json lists [English, Chinese] pairs by index,
        // fr.json gives French by the same index, and any other name has no table.
        Strings.reader = { name ->
            when (name) {
                "keys.json" -> """[["{n} clips", "{n} 个片段"], ["Stop", "停止"]]"""
                "fr.json" -> """["{n} clips (fr)", null]"""
                else -> null
            }
        }
        AppLanguage.choice = "fr"
        // "{n} clips" is index 0, which fr.json has, so n=2 gives "2 clips (fr)".
        assertEquals("2 clips (fr)", t("{n} clips", "{n} 个片段", "n" to 2))
        // Index 1 in fr.json is null, so "Stop" stays English.
        assertEquals("Stop", t("Stop", "停止"))
        // A language without a table, and an explicit language, both work the same way.
        assertEquals("Stop", tIn("de", "Stop", "停止"))
        // tIn names its language outright, so zh-Hans takes the Chinese template even though the
        // choice is fr.
        assertEquals("停止", tIn("zh-Hans", "Stop", "停止"))
    }

    @Test fun loginGateStandsOnlyForAResolvedAccountThatIsNotLoggedIn() {
        val anonymous = AccountState.Bound(null, "a1", false, emptyList(), emptySet())
        // The gate stands only for a resolved account with no email while guest mode is off; guest
        // mode or an Unknown state lets the user through, and so does the same account once it has
        // an email.
        assertTrue(loginGate(AccountState.Unbound, guestMode = false))
        assertTrue(loginGate(anonymous, guestMode = false))
        assertFalse(loginGate(AccountState.Unbound, guestMode = true))
        assertFalse(loginGate(AccountState.Unknown, guestMode = false))
        assertFalse(loginGate(anonymous.copy(email = "a@b.c"), guestMode = false))
    }
}
