package video.pose.app.ui.talk

/**
 * 群「⋯」選單的處理 seam。每項以「已選定的 [TalkGroup]」呼叫；預設 no-op。
 */
class TalkGroupMenuActions(
    val rename: (TalkGroup) -> Unit = {},
    val invite: (TalkGroup) -> Unit = {},
    /** 公開/私有切換：(group, public)。 */
    val setPublic: (TalkGroup, Boolean) -> Unit = { _, _ -> },
    /** 讀取可見性。 */
    val loadVisibility: (TalkGroup) -> Unit = {},
    val archive: (TalkGroup) -> Unit = {},
    /** 還原。 */
    val restore: (TalkGroup) -> Unit = {},
    /** 隱藏。 */
    val hide: (TalkGroup) -> Unit = {},
    val leave: (TalkGroup) -> Unit = {},
    /** 刪除。 */
    val delete: (TalkGroup) -> Unit = {},
)
