package video.pose.core.cloud

/**
 * Whether [bytes] more fit within the budget's total, given the bytes already
 * taken.
 */
internal class ByteBudgetFitCheck(
  private val bytes: Long,
  private val budget: OriginalTransferEngine.ByteBudget,
) {
  /**
   * Reaching the total exactly still fits: 64 MiB plus 64 MiB against 128 MiB.
   */
  suspend fun attempt(taken: Long): Boolean = bytes + taken <= budget.total
}
