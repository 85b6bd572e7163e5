package video.pose.app.ui.talk.schedule

/**
 * What a row's overflow menu chose.
 */
enum class TemplateAction {
    /**
     * Declaration order fixes each entry's ordinal and its place in entries.
     */
    EDIT,
    DUPLICATE,
    RENAME,
    DELETE,
}
