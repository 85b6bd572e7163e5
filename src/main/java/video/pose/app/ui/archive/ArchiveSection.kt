/*
 * Names the four archive sections: review, talk, demos and drafts.
 */
package video.pose.app.ui.archive

enum class ArchiveSection { REVIEW, TALK, DEMOS, DRAFTS }
