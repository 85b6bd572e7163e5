/*
 * Runs an account-sheet action and publishes the step it returns into the model's _step, or, if it
 * throws, the step it started from with the Unreachable error attached. busyWork handles the
 * outcome, and failedStep picks which error field of that step to fill.
 */
package video.pose.app.ui.account

import java.util.concurrent.CancellationException
import video.pose.app.account.AccountResult

/**
 * Runs [work] and moves the sheet to its result, or to a copy of [from] carrying the
 * Unreachable error when it fails. Cancellation is rethrown.
 */
private suspend fun busyWork(
    work: suspend () -> AccountSheetModel.Step,
    from: AccountSheetModel.Step,
    google: Boolean,
    model: AccountSheetModel,
) {
    // _step is written only once work finishes or fails, so it keeps whatever value the caller set
    // while work runs.
    model._step.value = try {
        work()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops; the generic catch below would otherwise
        // report a cancelled job as Unreachable.
        throw e
    } catch (_: Exception) {
        failedStep(from, google)
    }
}

/**
 * For Email, google selects googleError over error; Busy and Done come back unchanged.
 */
private fun failedStep(from: AccountSheetModel.Step, google: Boolean): AccountSheetModel.Step =
    when (from) {
        is AccountSheetModel.Step.Email ->
            if (google) from.copy(googleError = accountErrorCopy(AccountResult.Unreachable))
            else from.copy(error = accountErrorCopy(AccountResult.Unreachable))

        is AccountSheetModel.Step.Password -> from.copy(error = accountErrorCopy(AccountResult.Unreachable))
        is AccountSheetModel.Step.Code -> from.copy(error = accountErrorCopy(AccountResult.Unreachable))
        is AccountSheetModel.Step.Register -> from.copy(error = accountErrorCopy(AccountResult.Unreachable))
        is AccountSheetModel.Step.Recover -> from.copy(error = accountErrorCopy(AccountResult.Unreachable))
        is AccountSheetModel.Step.RecoverCode -> from.copy(error = accountErrorCopy(AccountResult.Unreachable))
        is AccountSheetModel.Step.GoogleChoice -> from.copy(error = accountErrorCopy(AccountResult.Unreachable))
        is AccountSheetModel.Step.GoogleCode -> from.copy(error = accountErrorCopy(AccountResult.Unreachable))
        is AccountSheetModel.Step.Busy, is AccountSheetModel.Step.Done -> from
    }
