package video.pose.app.chat

/**
 * The built-in progression-record names used as prefills: the template name and one label
 * per stage.
 */
data class BuiltinNames(
    val template: String,
    val kickoff: String,
    val practice: String,
    val feedback1: String,
    val feedback2: String,
    val ending: String,
) {
    /**
     * EN is the only instance defined here. Other name sets are built through the constructor in
     * the same shape.
     */
    companion object {
        /** The English names. */
        val EN = BuiltinNames(
            template = "Progression Session",
            kickoff = "Instruction / Kickoff",
            practice = "Independent Practice",
            feedback1 = "Feedback #1",
            feedback2 = "Feedback #2",
            ending = "Ending / Review",
        )
    }
}
