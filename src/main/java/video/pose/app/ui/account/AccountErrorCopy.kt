package video.pose.app.ui.account

import video.pose.app.account.AccountResult
import video.pose.app.ui.t

/**
 * Pure mapping from a typed [AccountResult] to the exact copy the user sees,
 * in English and Chinese.
 *
 * Two cases carry context that is not in the result itself:
 * - `too_many_attempts` means 15 minutes on the password path but "request a
 *   new code" on the email path.
 * - On the Google path there is no long lockout, so the copy is different.
 *   Hence the two leading arguments.
 */
fun accountErrorCopy(
    result: AccountResult<*>,
    passwordStep: Boolean = false,
    googleStep: Boolean = false,
): String = when (result) {
    is AccountResult.Ok -> CONNECTION
    // The outer when has no else, so every AccountResult case must be listed here for this to
    // compile. Ok and Unreachable both fall through to the connection copy.
    AccountResult.Unreachable -> CONNECTION
    is AccountResult.NotEnrolled -> t(
        "This phone has not connected to the server yet. Try again when online.",
        "本机尚未连接服务器，请联网后重试。",
    )
    is AccountResult.Refused -> when (result.code) {
        "invalid_identifier" ->
            t("Enter a valid username or email.", "请输入有效的用户名或邮箱。")
        "invalid_username" -> usernameFormat()
        "invalid_email" -> t("Enter a valid email address.", "请输入有效的邮箱地址。")
        "weak_password" -> t("Password must be 8 to 128 characters.",
            "密码长度需为 8 到 128 个字符。")
        "password_required" -> t("Set a password to use a username.",
            "设置密码后才能使用用户名。")
        "unknown_username" -> t("No such username.", "没有这个用户名。")
        "wrong_password" -> t("Wrong username or password.",
            "用户名或密码错误。")
        "invalid_code" -> t("Wrong code. {a} tries left.",
            "验证码错误，还可尝试 {a} 次。", "a" to (result.attemptsLeft ?: 0))
        "code_expired" -> t("This code has expired. Ask for a new one.",
            "验证码已过期，请重新获取。")
        "too_many_attempts" -> when {
            // googleStep is checked before passwordStep, so if a caller sets both, the Google copy
            // wins. That copy promises no wait time because the Google path has no long lockout.
            googleStep -> t("Too many attempts. Try again later.",
                "尝试次数过多，请稍后再试。")
            // The 15-minute wait appears as literal text in both languages, so both strings must
            // change together. Suggesting a code login gives the user a way around the password
            // lockout.
            passwordStep -> t("Too many attempts. Try again in 15 minutes, or log in with a code.",
                "尝试次数过多，请 15 分钟后再试，或改用验证码登录。")
            else -> t("Too many wrong codes. Ask for a new one.",
                "错误次数过多，请重新获取验证码。")
        }
        "too_many_codes" -> t("Too many codes were sent. Try again in an hour.",
            "验证码发送过于频繁，请一小时后再试。")
        "mail_unavailable" -> t("The email could not be sent. Try again.",
            "邮件发送失败，请重试。")
        "mail_unconfigured" -> t(
            "The server cannot send email yet.",
            "服务器暂时无法发送邮件。")
        "already_bound" -> t("This phone is already logged in. Log out in Settings first.",
            "本机已登录，请先在设置中登出。")
        "not_bound" -> t("This phone is no longer logged in.", "本机已不在登录状态。")
        "password_exists" -> t("This account already has a password.", "此帐号已有密码。")
        "current_password_required" -> t("Enter your current password.", "请输入当前密码。")
        "username_taken" -> t("Already taken.", "已被使用。")
        "no_email" -> t("This account has no email. Add one in Settings.",
            "此帐号没有邮箱，请先在设置中添加。")
        "last_sign_in_method" -> t(
            "Add an email first: this is the only way to log in.",
            "请先添加邮箱：这是唯一的登录方式。")
        "google_unconfigured" -> t("Google sign-in is not enabled on the server.",
            "服务器未启用 Google 登录。")
        "google_token_invalid" -> googleFailed()
        "google_unavailable" -> t("Google is temporarily unavailable. Try again later.",
            "Google 暂时不可用，请稍后再试。")
        "google_already_linked" -> t("This account already has a Google account. Unlink it first.",
            "此帐号已绑定 Google，请先解绑。")
        "google_linked_elsewhere" -> t("This Google account is linked to another account.",
            "此 Google 帐号已绑定另一个帐号。")
        "google_conflict" -> t(
            "This email is linked to another Google account. Log in with a code.",
            "此邮箱已绑定另一个 Google 帐号。请用验证码登录。")
        "google_email_unverified" -> t("This Google account's email is not verified.",
            "此 Google 帐号的邮箱未验证，无法登录。")
        "resend_too_soon" -> t("Wait {a} s before asking for another code.",
            "请等待 {a} 秒后再获取验证码。", "a" to (result.retryAfterSec ?: 60))
        // Unknown or missing codes fall back to the connection message.
        else -> CONNECTION
    }
}

/** Copy describing the allowed username format. */
fun usernameFormat(): String = t(
    "2–20 characters: letters, digits, _ or CJK.",
    "2–20 个字符：字母、数字、下划线或汉字。")

/** Copy shown when Google sign-in fails. */
fun googleFailed(): String = t(
    "Google sign-in failed. Try again.",
    "Google 登录失败，请重试。")

/**
 * Declared with a getter rather than stored, so t() runs on every read and the text follows
 * whatever t returns at that moment instead of being fixed at first access.
 */
private val CONNECTION: String
    get() = t(
        "No connection to the server. Check the Internet and try again.",
        "无法连接服务器，请检查网络后重试。")
