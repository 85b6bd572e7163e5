package video.pose.app.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import video.pose.app.ui.AppTheme
import video.pose.app.ui.AppThemeState

// Material3 ColorScheme built from PoseColors, so every M3 component picks up the
// right tokens for light/dark.
fun PoseColors.material(): ColorScheme {
    // Starting from the matching Material scheme keeps the tokens not overridden below consistent
    // with light or dark mode.
    val base = if (isLight) lightColorScheme() else darkColorScheme()
    return base.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryTint,
        onPrimaryContainer = onTint,
        secondary = primary,
        onSecondary = onPrimary,
        background = background,
        onBackground = textPrimary,
        surface = surface,
        onSurface = textPrimary,
        surfaceVariant = surface,
        onSurfaceVariant = textSecondary,
        surfaceTint = surface,
        error = recordDot,
        onError = onRecord,
        outline = outline,
        outlineVariant = divider,
        scrim = scrim,
        surfaceContainer = surface,
        surfaceContainerHigh = surface,
    )
}

// Fixed identity palettes for the light and dark themes.
internal val LightIdentity = listOf(
    Color(0xFF2E8FD0), Color(0xFF8E6CC9), Color(0xFFD56A1F), Color(0xFF1F9E90),
    Color(0xFFD9598A), Color(0xFFA3850F), Color(0xFF7A8A98), Color(0xFF6E8494),
)
internal val DarkIdentity = listOf(
    Color(0xFF56B4E9), Color(0xFFB39DDB), Color(0xFFFFAB76), Color(0xFF4DB6AC),
    Color(0xFFF48FB1), Color(0xFFE6C85C), Color(0xFFE6EDF3), Color(0xFF90A4AE),
)

/**
 * Static local: changing the provided palette recomposes the whole subtree. Defaults to light
 * where no theme is provided.
 */
val LocalPoseColors = staticCompositionLocalOf { PoseColors.light }

/**
 * Styles not listed keep the Material defaults.
 */
private val PoseTypography = Typography(
    displaySmall = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.SemiBold, lineHeight = 40.sp),
    headlineLarge = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp),
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp),
    headlineSmall = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 21.sp),
    bodyMedium = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    bodySmall = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
    labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp),
    labelSmall = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp),
)

/**
 * Null when no screen owns the window state.
 */
val LocalPlayerWindowDark = staticCompositionLocalOf<MutableState<Boolean>?> { null }

// Colors default to the app's current theme; a caller can pass other colors to
// override it while keeping LocalPoseColors in sync.
@Composable
fun PoseTheme(colors: PoseColors? = null, content: @Composable () -> Unit) {
    // Explicit colors take precedence over the app choice.
    val t = colors ?: appThemeColors()
    CompositionLocalProvider(LocalPoseColors provides t) {
        MaterialTheme(colorScheme = t.material(), typography = PoseTypography, content = content)
    }
}

// The app's current theme colors (reactive). Combines the picked app theme with
// the system dark mode when AUTO is selected.
@Composable
fun appThemeColors(): PoseColors = when (AppThemeState.choice) {
    AppTheme.LIGHT -> PoseColors.light
    AppTheme.DARK -> PoseColors.dark
    // AUTO follows the system setting and updates when it changes.
    AppTheme.AUTO -> if (isSystemInDarkTheme()) PoseColors.dark else PoseColors.light
}

// A surface that is always dark regardless of the app theme.
@Composable
fun DarkSurface(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalPoseColors provides PoseColors.dark) {
        MaterialTheme(colorScheme = PoseColors.dark.material(), typography = PoseTypography, content = content)
    }
}

// A nested theme override for one screen/overlay. Forced dark uses the dark
// palette; otherwise it follows the app choice or keeps the current palette.
@Composable
fun ForcedDarkScope(
    forcedDark: Boolean,
    followApp: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = when {
        forcedDark -> PoseColors.dark
        followApp -> appThemeColors()
        else -> LocalPoseColors.current
    }
    // Content color is set explicitly so text outside a Surface uses this palette rather than an
    // outer scope's color.
    CompositionLocalProvider(
        LocalPoseColors provides colors,
        LocalContentColor provides colors.textPrimary,
    ) {
        MaterialTheme(colorScheme = colors.material(), typography = PoseTypography, content = content)
    }
}

// Content reports whether its top edge is dark; the scope switches to the dark
// palette and, when it owns the window, mirrors the value into
// LocalPlayerWindowDark, clearing it on dispose.
@Composable
fun PlayerThemeScope(
    owningWindow: Boolean = true,
    content: @Composable (report: (Boolean) -> Unit) -> Unit,
) {
    val dark = remember { mutableStateOf(false) }
    // Non-owning scopes get null here, so their reports only switch this scope's palette and never
    // touch the shared window state.
    val window = LocalPlayerWindowDark.current.takeIf { owningWindow }
    // Keyed on the window state, so when this scope leaves or the provided state changes, the
    // previously owned state is reset to false and the window does not stay dark after the player
    // is gone.
    DisposableEffect(window) { onDispose { window?.value = false } }
    // Remembered per window so content receives a stable callback; both writes happen only on a
    // real change, so repeated reports of the same value cause no recomposition.
    val report = remember(window) {
        { value: Boolean ->
            if (dark.value != value) dark.value = value
            if (window != null && window.value != value) window.value = value
        }
    }
    // Dark starts false, so until content reports, this scope keeps the surrounding palette rather
    // than forcing light.
    ForcedDarkScope(forcedDark = dark.value) { content(report) }
}

// Full-size window surface: sets the system-bar icon contrast, paints the
// background and pads content by the safe-drawing insets, leaving the IME inset
// to the content when imeOverlay is set.
@Composable
fun PoseWindow(
    darkDestination: Boolean,
    imeOverlay: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = LocalPoseColors.current
    // Light-appearance bars only when the palette is light and the destination is not dark; a dark
    // destination paints black even under a light palette.
    SystemBarIcons(light = !darkDestination && colors.isLight)
    val systemInsets = if (imeOverlay) {
        // With the IME inset excluded, the keyboard overlaps the content, which must make room for
        // it itself.
        WindowInsets.safeDrawing.exclude(WindowInsets.ime)
    } else {
        WindowInsets.safeDrawing
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = windowBackground(colors, darkDestination),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(systemInsets),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

// Dark destinations paint black; others use the palette background.
fun windowBackground(colors: PoseColors, darkDestination: Boolean): Color =
    if (darkDestination) Pose.black else colors.background

@Composable
private fun SystemBarIcons(light: Boolean) {
    val view = LocalView.current
    // Previews have no activity window to style.
    if (view.isInEditMode) return
    // Reruns only when the light flag changes; disposal leaves the last applied bar appearance in
    // place.
    DisposableEffect(light) {
        findActivity(view.context)?.window?.let { window ->
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = light
            controller.isAppearanceLightNavigationBars = light
        }
        onDispose {}
    }
}

private fun findActivity(context: Context): Activity? {
    var current = context
    // Walks the wrapper chain to the Activity; returns null if none is found, and the bar
    // appearance is then left unchanged.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
