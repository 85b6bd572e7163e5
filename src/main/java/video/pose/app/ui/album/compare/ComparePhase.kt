package video.pose.app.ui.album.compare

/** 对比组的生命周期阶段。 */
enum class ComparePhase { IDLE, PREPARING, READY, FAILED, RELEASED }
