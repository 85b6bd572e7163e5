package video.pose.app.ui.album.compare

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** 什么都不画的 Box 内容（参数为画索引）。 */
internal val emptyPaneContent: @Composable BoxScope.(Int) -> Unit = {}
