/*
 * Six singleton outcomes an exit request can end in; because the interface is sealed, a when over
 * them can be exhaustive.
 */
package video.pose.app.exit

/** Outcome of an exit request. */
sealed interface ExitResult {
    data object Admitted : ExitResult

    data object ConfirmStop : ExitResult

    data object StillStopping : ExitResult

    data object TryAgain : ExitResult

    data object InFlight : ExitResult

    data object Failed : ExitResult
}
