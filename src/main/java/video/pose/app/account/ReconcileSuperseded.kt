package video.pose.app.account

// Settles pending logins from another source whose receipt for this device predates the current binding version.
private suspend fun AccountServerPrincipal.settleSuperseded(durable: AccountLoginContinuity): Int =
    durable.pending(deviceId)
        .filter { login ->
            val receipt = login.receipt
            // Logins without a receipt are never settled here; the result counts only settles
            // returning true.
            receipt != null &&
                receipt.deviceId == deviceId &&
                login.source != this &&
                receipt.toBindingVersion < bindingVersion
        }
        .count { durable.settle(it) }
