/*
 * Supplies a fixed dark palette and type scale, then applies both through HaloTheme, which wraps
 * content in MaterialTheme so Material components pick up these colors and text styles.
 */
package africa.cloaf.sos.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val HaloBg = Color(0xFF161826)
val HaloSurface = Color(0xFF232532)
val HaloText = Color(0xFFE9E9ED)
val HaloMuted = Color(0xFFA9AABB)
val HaloAccent = Color(0xFF9184D9)
val HaloDanger = Color(0xFFF0716B)

/**
 * Same RGB as HaloText with alpha 0x29, about 16% opacity, so outlines show as faint text-colored
 * lines.
 */
val HaloLine = Color(0x29E9E9ED)

private val Font = FontFamily.SansSerif

/**
 * Only these six styles are set; every other Typography slot keeps Material's default style.
 */
private val HaloTypography = Typography(
  headlineMedium = TextStyle(fontFamily = Font, fontWeight = FontWeight.Medium, fontSize = 28.sp),
  titleLarge = TextStyle(fontFamily = Font, fontWeight = FontWeight.Medium, fontSize = 20.sp),
  bodyLarge = TextStyle(fontFamily = Font, fontSize = 16.sp),
  bodyMedium = TextStyle(fontFamily = Font, fontSize = 15.sp),
  labelLarge = TextStyle(fontFamily = Font, fontWeight = FontWeight.Medium, fontSize = 15.sp),
  labelMedium = TextStyle(fontFamily = Font, fontWeight = FontWeight.Medium, fontSize = 14.sp),
)

/**
 * Filled primary and error elements draw their content in HaloBg; roles not listed fall back to
 * darkColorScheme defaults.
 */
private val HaloColors: ColorScheme = darkColorScheme(
  primary = HaloAccent,
  onPrimary = HaloBg,
  background = HaloBg,
  onBackground = HaloText,
  surface = HaloSurface,
  onSurface = HaloText,
  surfaceVariant = HaloSurface,
  onSurfaceVariant = HaloMuted,
  error = HaloDanger,
  onError = HaloBg,
  outline = HaloLine,
)

@Composable
fun HaloTheme(content: @Composable () -> Unit) {
  MaterialTheme(colorScheme = HaloColors, typography = HaloTypography) {
    // Text and Icon calls without an explicit color then default to HaloText instead of
    // LocalContentColor's default.
    CompositionLocalProvider(LocalContentColor provides HaloText, content = content)
  }
}
