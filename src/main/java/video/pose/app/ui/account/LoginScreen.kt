/*
 * Builds the sign-in screen around an AccountSheetModel, whose ports are bound to the given
 * session. The model's step flow picks which card StepCard draws, and each field and button there
 * calls back into the model. While a step is Busy, the card of the step it came from stays on
 * screen, disabled, under a progress bar. A once-a-second effect ticks the model while a code card
 * is showing, which drives the resend countdown. CodeCard and Field are the pieces the cards
 * share.
 */
package video.pose.app.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import video.pose.app.account.AccountSession
import video.pose.app.account.GoogleIdTokens
import video.pose.app.account.GoogleSignInAvailability
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.PoseCard
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The sign-in screen: one card per [AccountSheetModel.Step] over the moving backdrop. A signed-in
 * account leaves the screen through the account state; [onGuest] goes on without one.
 */
@Composable
fun LoginScreen(
    account: AccountSession,
    cameraAttached: Boolean,
    onGuest: () -> Unit,
    onBack: (() -> Unit)? = null,
    tokens: GoogleIdTokens = GoogleIdTokens.credentialManager,
) {
    // Captured for the googleToken port and the Google availability check.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on account, so the model is rebuilt only when the session changes, and a new model
    // starts from its first step. The googleToken and lastLogin lambdas read googleClientId.value
    // and the store when they are called, not when the model is built.
    val model = remember(account) {
        AccountSheetModel(
            scope,
            AccountSheetModel.Ports(
                requestCode = account::requestCode,
                verify = account::verify,
                signIn = account::signIn,
                requestRecoveryCode = account::requestRecoveryCode,
                recover = account::recover,
                googleToken = { googleToken(context, account.googleClientId.value, tokens) },
                googleSignIn = account::googleSignIn,
                requestGoogleCode = account::requestGoogleCode,
                lastLogin = { account.store.lastLogin },
                rememberLogin = { method, identifier -> account.store.rememberLogin(method, identifier) },
                register = account::register,
            ),
        )
    }
    // Collection pauses while the lifecycle is below started, so the shown step can lag behind the
    // model until the screen is visible again.
    val step by model.step.collectAsStateWithLifecycle()
    val googleUnsupported by model.googleUnsupported.collectAsStateWithLifecycle()
    // Runs once per account when the screen enters composition.
    LaunchedEffect(account) { account.refreshProviders() }
    // For Busy(from = Code), shown is the Code card, so the user still sees what they sent. For
    // any step that is not Busy, shown is the step itself.
    val shown = (step as? AccountSheetModel.Step.Busy)?.from ?: step
    val busy = step is AccountSheetModel.Step.Busy
    // Based on shown rather than step, so the countdown keeps running while a code request is
    // busy.
    val counting = shown is AccountSheetModel.Step.Code || shown is AccountSheetModel.Step.RecoverCode ||
        shown is AccountSheetModel.Step.GoogleCode
    // One tick a second while a code card shows; leaving the card stops the countdown.
    LaunchedEffect(counting) {
        // The loop never ends on its own. When counting turns false, the effect restarts and the
        // running loop is cancelled at its delay.
        while (counting) {
            delay(1_000)
            model.tick()
        }
    }
    // Google is offered only when the model has not marked it unsupported and the device reports
    // it available. The availability check is remembered for as long as this composition lives.
    val google = !googleUnsupported && remember { GoogleSignInAvailability.available(context) }
    // Without onBack, no handler is registered and the system back action behaves as it would by
    // default.
    if (onBack != null) BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(Pose.background)) {
        // Drawn first, so it sits beneath the scrolling column. Its motion depends on whether a
        // camera is attached.
        LoginBackdrop(rememberLoginMotion(cameraAttached), Modifier.fillMaxSize())
        // imePadding together with verticalScroll keeps the lower fields reachable above the
        // keyboard.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState())
                .padding(Pose.gutter),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(t("Sign in", "登录"), style = MaterialTheme.typography.headlineSmall, color = Pose.textPrimary)
            // Capped at 480 dp so the card does not stretch across wide screens.
            PoseCard(Modifier.widthIn(max = 480.dp)) {
                // Shows the bar above the card while busy. The same flag disables every control
                // StepCard draws.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                StepCard(shown, model, !busy, google)
            }
            // Hidden once signed in. It is also disabled while busy, so leaving as a guest cannot
            // race a request that is in flight.
            if (shown !is AccountSheetModel.Step.Done) {
                TextButton(onClick = onGuest, enabled = !busy) {
                    Text(t("Continue without an account", "不登录，直接使用"), color = Pose.textSecondary)
                }
            }
        }
    }
}

/**
 * Draws the controls for one step. Every input and button forwards to a model method, and the
 * model's next step value redraws the card. A Busy step draws nothing here, because LoginScreen
 * passes the step it came from instead.
 */
@Composable
private fun StepCard(step: AccountSheetModel.Step, model: AccountSheetModel, enabled: Boolean, google: Boolean) {
    when (step) {
        is AccountSheetModel.Step.Email -> {
            Field(step.email, model::emailChanged, t("Email or username", "邮箱或用户名"), enabled, KeyboardType.Email)
            step.error?.let { Caption(it, color = Pose.danger) }
            // Blank input, such as "   ", keeps Send code disabled.
            PrimaryButton(t("Send code", "发送验证码"), model::sendCode, Modifier.fillMaxWidth(), enabled && step.email.isNotBlank())
            GhostButton(t("Use password", "使用密码"), model::usePassword, Modifier.fillMaxWidth(), enabled)
            if (google) GhostButton(t("Sign in with Google", "使用 Google 登录"), model::google, Modifier.fillMaxWidth(), enabled)
            step.googleError?.let { Caption(it, color = Pose.danger) }
        }
        is AccountSheetModel.Step.Code -> {
            Caption(t("We sent a code to {email}.", "验证码已发送至 {email}。", "email" to step.email))
            // Each code card passes its own resend method, so the shared countdown button resends
            // the right kind of code.
            CodeCard(step.code, step.secondsLeft, step.labMode, step.error, model, enabled, model::resendCode)
            // Enabled only at exactly six characters. "12345" keeps the button off, and nothing
            // here checks that the characters are digits.
            PrimaryButton(t("Sign in", "登录"), model::verify, Modifier.fillMaxWidth(), enabled && step.code.length == 6)
            GhostButton(t("Change email", "更换邮箱"), model::changeEmail, Modifier.fillMaxWidth(), enabled)
        }
        is AccountSheetModel.Step.Password -> {
            Field(step.identifier, model::identifierChanged, t("Email or username", "邮箱或用户名"), enabled, KeyboardType.Email)
            Field(step.password, model::passwordChanged, t("Password", "密码"), enabled, KeyboardType.Password, secret = true)
            step.error?.let { Caption(it, color = Pose.danger) }
            PrimaryButton(t("Sign in", "登录"), model::signIn, Modifier.fillMaxWidth(), enabled)
            GhostButton(t("Forgot password?", "忘记密码？"), model::forgotPassword, Modifier.fillMaxWidth(), enabled)
            GhostButton(t("Create account", "创建帐号"), model::register, Modifier.fillMaxWidth(), enabled)
            GhostButton(t("Use a code instead", "改用验证码"), model::useCode, Modifier.fillMaxWidth(), enabled)
            if (google) GhostButton(t("Sign in with Google", "使用 Google 登录"), model::google, Modifier.fillMaxWidth(), enabled)
        }
        is AccountSheetModel.Step.Register -> {
            Field(step.username, model::emailChanged, t("Username", "用户名"), enabled)
            Caption(usernameFormat())
            Field(step.password, model::passwordChanged, t("Password (8 or more characters)", "密码（至少 8 个字符）"), enabled, KeyboardType.Password, secret = true)
            step.error?.let { Caption(it, color = Pose.danger) }
            PrimaryButton(t("Create account", "创建帐号"), model::createAccount, Modifier.fillMaxWidth(), enabled)
            GhostButton(t("Back", "返回"), model::backToPassword, Modifier.fillMaxWidth(), enabled)
        }
        is AccountSheetModel.Step.Recover -> {
            Field(step.identifier, model::identifierChanged, t("Email or username", "邮箱或用户名"), enabled, KeyboardType.Email)
            step.error?.let { Caption(it, color = Pose.danger) }
            PrimaryButton(t("Send code", "发送验证码"), model::sendRecoveryCode, Modifier.fillMaxWidth(), enabled)
            GhostButton(t("Back", "返回"), model::backToPassword, Modifier.fillMaxWidth(), enabled)
        }
        is AccountSheetModel.Step.RecoverCode -> {
            // Uses the address the server reported. When that address is null, it falls back to
            // what the user typed.
            Caption(t("We sent a code to {email}.", "验证码已发送至 {email}。", "email" to (step.sentTo ?: step.identifier)))
            CodeCard(step.code, step.secondsLeft, step.labMode, step.error, model, enabled, model::resendRecoveryCode)
            Field(step.password, model::passwordChanged, t("New password", "新密码"), enabled, KeyboardType.Password, secret = true)
            PrimaryButton(t("Set password", "设置密码"), model::recover, Modifier.fillMaxWidth(), enabled)
            GhostButton(t("Back", "返回"), model::changeEmail, Modifier.fillMaxWidth(), enabled)
        }
        is AccountSheetModel.Step.GoogleCode -> {
            Caption(t("We sent a code to {email}.", "验证码已发送至 {email}。", "email" to step.email))
            CodeCard(step.code, step.secondsLeft, step.labMode, step.error, model, enabled, model::resendGoogleCode)
            PrimaryButton(t("Sign in", "登录"), model::verifyGoogle, Modifier.fillMaxWidth(), enabled && step.code.length == 6)
            GhostButton(t("Cancel", "取消"), model::cancelChallenge, Modifier.fillMaxWidth(), enabled)
        }
        is AccountSheetModel.Step.GoogleChoice -> {
            Caption(t("Which account do you want to use?", "要使用哪个帐号？"))
            step.error?.let { Caption(it, color = Pose.danger) }
            // Labelled with the two accounts themselves, so the user chooses by name.
            PrimaryButton(step.googleAccount, model::chooseGoogleAccount, Modifier.fillMaxWidth(), enabled)
            GhostButton(step.email, model::chooseEmailAccount, Modifier.fillMaxWidth(), enabled)
            GhostButton(t("Cancel", "取消"), model::cancelChallenge, Modifier.fillMaxWidth(), enabled)
        }
        is AccountSheetModel.Step.Done ->
            Caption(t("Signed in as {name}.", "已登录：{name}", "name" to (step.bound.email ?: step.bound.username.orEmpty())))
        is AccountSheetModel.Step.Busy -> Unit
    }
}

/**
 * Shared by all three code cards: the code field, the test-server hint, the error and the resend
 * button. The caller decides which resend method runs.
 */
@Composable
private fun CodeCard(
    code: String,
    secondsLeft: Int,
    labMode: Boolean,
    error: String?,
    model: AccountSheetModel,
    enabled: Boolean,
    resend: () -> Unit,
) {
    // Uses the numeric password keyboard. The value still comes from the model, so what is
    // accepted depends on codeChanged.
    Field(code, model::codeChanged, t("6-digit code", "6 位验证码"), enabled, KeyboardType.NumberPassword)
    if (labMode) Caption(t("Test server: the code is in its log.", "测试服务器：验证码在其日志中。"))
    error?.let { Caption(it, color = Pose.danger) }
    // While secondsLeft is above zero the label counts down, for example "Resend in 42 s". The
    // button is enabled only at exactly zero, and only if the card is also enabled.
    GhostButton(
        if (secondsLeft > 0) t("Resend in {s} s", "{s} 秒后可重发", "s" to secondsLeft) else t("Resend code", "重新发送"),
        resend,
        Modifier.fillMaxWidth(),
        enabled && secondsLeft == 0,
    )
}

/**
 * A controlled single-line text field. It shows only the value passed in, so onChange must update
 * the model for typed text to appear.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth(),
    )
}
