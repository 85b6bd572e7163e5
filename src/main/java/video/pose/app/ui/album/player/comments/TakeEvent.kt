package video.pose.app.ui.album.player.comments

/**
 * An outside event shown to a take.
 */
sealed interface TakeEvent {
    /** The least [TakeKind] this event claims. */
    val atLeast: TakeKind

    /**
     * Playback moving or standing still. A pause claims a voice comment, every other
     * action a voice over.
     */
    data class Transport(val action: Action) : TakeEvent {
        /**
         * Only PAUSE claims a voice comment; STEP, SEEK, SPEED and any action added later fall to
         * voice over.
         */
        override val atLeast: TakeKind
            get() = if (action == Action.PAUSE) TakeKind.VOICE_COMMENT else TakeKind.VOICE_OVER

        enum class Action {
            PLAY, PAUSE, STEP, SEEK, SPEED
        }
    }

    /** The camera mode changing. Turning it off claims a voice comment, anything else feedback. */
    data class Camera(val mode: CameraMode) : TakeEvent {
        /**
         * Only OFF claims a voice comment; every other mode, including new ones, claims feedback.
         */
        override val atLeast: TakeKind
            get() = if (mode == CameraMode.OFF) TakeKind.VOICE_COMMENT else TakeKind.FEEDBACK
    }

    /** Drawing on the surface. Always claims feedback. */
    data object Draw : TakeEvent {
        override val atLeast: TakeKind get() = TakeKind.FEEDBACK
    }
}
