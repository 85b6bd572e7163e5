@file:JvmName("CallWindowStoreKt")

package video.pose.app.ui.calls

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Позиция Bubble переживает перезапуск: отдельный файл DataStore.
internal val Context.callWindowDataStore: DataStore<Preferences> by preferencesDataStore(name = "call_window")
