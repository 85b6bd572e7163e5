/*
 * Persists the bubble's resting side and vertical fraction in a Preferences DataStore. `read`
 * returns one snapshot, taken from the first emission, and `saveBubble` writes both values
 * together.
 */
package video.pose.app.ui.calls

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import kotlinx.coroutines.flow.first
import androidx.datastore.preferences.preferencesDataStore

/** Обёртка DataStore позиции Bubble. */
class CallWindowStore(
    private val store: DataStore<Preferences>,
) {
    /**
     * Goes through `applicationContext`, so every caller reaches the same file-backed store
     * whatever context it passes.
     */
    constructor(context: Context) : this(context.applicationContext.callWindowDataStore)

    suspend fun read(): CallWindowPrefs =
        store.data.first().let {
            // Keys never saved come back as null; `CallWindowState` then falls back to the right
            // edge and 0.1.
            CallWindowPrefs(bubbleRight = it[BUBBLE_RIGHT], bubbleFy = it[BUBBLE_FY])
        }

    suspend fun saveBubble(
        right: Boolean,
        fy: Float,
    ) {
        // Both keys change in one edit, so a read never pairs a side with a fraction from another
        // commit.
        store.edit {
            it[BUBBLE_RIGHT] = right
            it[BUBBLE_FY] = fy
        }
    }

    private companion object {
        val BUBBLE_RIGHT = booleanPreferencesKey("bubbleRight")
        val BUBBLE_FY = floatPreferencesKey("bubbleFy")
    }
}

// Позиция Bubble переживает перезапуск: отдельный файл DataStore.
internal val Context.callWindowDataStore: DataStore<Preferences> by preferencesDataStore(name = "call_window")
