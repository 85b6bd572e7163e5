package video.pose.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

/** The part of a live state that [select] picks: readers recompose only when that part changes. */
@Composable
fun <T, R> State<T>.narrow(select: (T) -> R): State<R> = remember(this) { derivedStateOf { select(value) } }
