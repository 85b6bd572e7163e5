package video.pose.app.album

/** Default gate provider: always [ThreadCreateGate.LEGACY]. */
internal object LegacyGateProvider : suspend (RunVoiceoverRow) -> ThreadCreateGate {
  /**
   * Ignores [row], so every row gets LEGACY whatever its fields.
   */
  override suspend fun invoke(row: RunVoiceoverRow): ThreadCreateGate = ThreadCreateGate.LEGACY
}
