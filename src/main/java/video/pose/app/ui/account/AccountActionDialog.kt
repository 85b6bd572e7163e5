/*
 * Shows a two-step confirmation dialog for resetting or closing an account, drawn from the step
 * flow of an AccountActionModel. The dialog forwards button presses, text edits and one-second
 * ticks to the model, then draws whichever step the model publishes. A Busy step keeps the step it
 * wraps on screen, with its controls disabled. A Done step is never drawn and goes to onDone
 * instead. The two private helpers lay out the text of the Explain and Code steps.
 */
package video.pose.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import video.pose.app.ui.Caption
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Email-code confirmation flow for resetting or closing an account:
 * Explain (consequences) → Code (type the emailed code) → Done.
 */
@Composable
fun AccountActionDialog(
    action: AccountActionModel.Action,
    email: String,
    ports: AccountActionModel.Ports,
    onDone: (AccountActionModel.Outcome) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The model is rebuilt only when action changes. A new ports or email value alone keeps the
    // existing model. The model gets the composition's coroutine scope, which is cancelled when
    // the dialog leaves composition.
    val model = remember(action) { AccountActionModel(scope, action, ports) }
    val step by model.step.collectAsStateWithLifecycle()

    // While busy, keep rendering the step the model came from.
    val busy = step as? AccountActionModel.Step.Busy
    // Example: Busy(from = Code(code = "123456", ...)) resolves to that Code step, so the Code
    // dialog stays up with isBusy true.
    val shown = busy?.from ?: step
    val isBusy = step is AccountActionModel.Step.Busy
    // This is false for a Busy step even when it wraps Code, so the countdown pauses while a
    // request is in flight and resumes once the model returns to Code.
    val counting = step is AccountActionModel.Step.Code

    // The loop condition is fixed for each launch, so the loop ends only when counting changes.
    // That change cancels this effect during delay.
    LaunchedEffect(counting) {
        while (counting) {
            delay(1_000)
            model.tick()
        }
    }

    // The effect is keyed on step, so recomposing with the same Done value does not call onDone
    // again. The onDone lambda used is the one current when this step arrived.
    LaunchedEffect(step) { (step as? AccountActionModel.Step.Done)?.let { onDone(it.outcome) } }

    // Any action other than RESET gets the close-account wording, here and on the Code step's
    // confirm button.
    val title = if (action == AccountActionModel.Action.RESET) t("Reset account?", "重置帐号？") else t("Close account?", "注销帐号？")

    // Continue on Explain only calls sendCode. On Code, the confirm button is enabled only at
    // exactly six characters, so "12345" leaves it disabled.
    when (shown) {
        is AccountActionModel.Step.Explain -> AlertDialog(
            onDismissRequest = { if (!isBusy) onDismiss() },
            containerColor = Pose.surface,
            title = { Text(title, color = Pose.textPrimary) },
            text = { ExplainCopy(action, email, shown.error) },
            confirmButton = {
                TextButton(
                    onClick = { model.sendCode() },
                    enabled = !isBusy,
                    modifier = Modifier.heightIn(min = 44.dp),
                    content = {
                        Text(t("Continue", "继续"), color = Pose.recordDot)
                    },
                )
            },
            dismissButton = {
                TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 44.dp)) {
                    // Unlike onDismissRequest, this Cancel button and its twin on the Code step
                    // have no busy check, so they call onDismiss even while busy.
                    Text(t("Cancel", "取消"))
                }
            },
        )

        is AccountActionModel.Step.Code -> AlertDialog(
            onDismissRequest = { if (!isBusy) onDismiss() },
            containerColor = Pose.surface,
            title = { Text(title, color = Pose.textPrimary) },
            text = { CodeCopy(shown, email, isBusy, model) },
            confirmButton = {
                TextButton(
                    onClick = { model.confirm() },
                    enabled = !isBusy && shown.code.length == 6,
                    modifier = Modifier.heightIn(min = 44.dp),
                    content = {
                        Text(
                            if (action == AccountActionModel.Action.RESET) t("Reset account", "重置帐号") else t("Close account", "注销帐号"),
                            color = Pose.recordDot,
                        )
                    },
                )
            },
            dismissButton = {
                TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 44.dp)) {
                    Text(t("Cancel", "取消"))
                }
            },
        )

        // Neither has a UI of its own; Done is reported through onDone above.
        is AccountActionModel.Step.Busy, is AccountActionModel.Step.Done -> Unit
    }
}

/**
 * Lays out the consequences of the chosen action, then the note on recordings and the email
 * notice. The model's error, if any, appears at the bottom in the warning color.
 */
@Composable
private fun ExplainCopy(action: AccountActionModel.Action, email: String, error: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each branch holds exactly two paragraphs, picked by action in the same way as the dialog
        // title.
        val lines = if (action == AccountActionModel.Action.RESET) {
            listOf(
                t(
                    "Deleted from the server: the notes, tags, marks, trims and run names shared through this account, the account's phone pairings, and its password.",
                    "将从服务器删除：通过此帐号共享的笔记、标签、标记、剪辑和录像名称，帐号的手机配对，以及密码。"
                ),
                t(
                    "Kept: the account and its email, so you can log in again. Every phone is logged out and keeps its recordings and its own copies of notes, tags, marks and trims; they are not uploaded again.",
                    "保留：帐号和邮箱，之后仍可登录。所有手机都会登出，并保留各自的录像以及本机的笔记、标签、标记和剪辑；它们不会再次上传。"
                ),
            )
        } else {
            listOf(
                t(
                    "Deleted from the server: the account, its email login and password, its phone pairings, and the notes, tags, marks, trims and run names shared through it. This cannot be undone.",
                    "将从服务器删除：帐号、邮箱登录和密码、手机配对，以及通过此帐号共享的笔记、标签、标记、剪辑和录像名称。此操作无法撤销。"
                ),
                t(
                    "Every phone is logged out and keeps its recordings, uploads and its own copies of notes, tags, marks and trims. Logging in with this email later creates a new, empty account.",
                    "所有手机都会登出，并保留各自的录像、上传以及本机的笔记、标签、标记和剪辑。之后用此邮箱登录将创建一个全新的空帐号。"
                ),
            )
        }
        lines.forEach { Text(it, color = Pose.textSecondary, style = MaterialTheme.typography.bodyLarge) }
        // Drawn in the primary text color, while the paragraphs around it use the secondary color.
        Text(
            t("Recordings are not deleted.", "不会删除录像。"),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            t(
                "To confirm, a code will be emailed to {email}.",
                "确认前，验证码将发送到 {email}。",
                "email" to email,
            ),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A null error leaves no caption and no reserved space.
        if (error != null) Caption(error, color = Pose.warning)
    }
}

/**
 * Lays out the code entry step from the Code step's fields. Edits, submit and resend go straight
 * to the model.
 */
@Composable
private fun CodeCopy(
    step: AccountActionModel.Step.Code,
    email: String,
    busy: Boolean,
    model: AccountActionModel,
) {
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when this composable enters composition. A Busy
    // step wrapping Code keeps the same branch and does not refocus the field.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column {
        Caption(
            t(
                "Enter the code sent to {email}.",
                "请输入发送到 {email} 的验证码。",
                "email" to email,
            ),
        )
        // Shown only when the step's labMode flag is set.
        if (step.labMode) Caption(
            t(
                "Lab mode: the code was written to the server log, not emailed.",
                "实验模式：验证码已写入服务器日志，未发送邮件。"
            ),
            color = Pose.warning,
        )
        // The field shows step.code, not its own raw input. Each edit goes to codeChanged, and the
        // field shows whatever code the model publishes back. The keyboard's Done action calls
        // confirm with only the busy check, not the six-character check the button uses.
        OutlinedTextField(
            value = step.code,
            onValueChange = model::codeChanged,
            enabled = !busy,
            singleLine = true,
            label = { Text(t("Code", "验证码")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (!busy) model.confirm() }),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
        )
        step.error?.let { Caption(it, color = Pose.warning) }
        Spacer(Modifier.height(8.dp))
        // Example: secondsLeft = 30 gives "Resend in 30 s". Zero or below gives "Resend code".
        val resendLabel = if (step.secondsLeft > 0) t("Resend in {secondsLeft} s", "{secondsLeft} 秒后可重新发送", "secondsLeft" to step.secondsLeft)
        else t("Resend code", "重新发送验证码")
        // The enabled rule flips at the same secondsLeft <= 0 point as the label, so the button
        // becomes active when the label changes to "Resend code".
        TextButton(
            onClick = { model.resendCode() },
            enabled = !busy && step.secondsLeft <= 0,
            modifier = Modifier.heightIn(min = 48.dp),
            content = {
                Text(resendLabel)
            },
        )
    }
}
