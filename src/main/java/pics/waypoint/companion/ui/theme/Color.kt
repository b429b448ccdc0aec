package pics.waypoint.companion.ui.theme

import androidx.compose.ui.graphics.Color

val Ink = Color(0xFF0E4D64)
val InkDark = Color(0xFF093746)
val Coral = Color(0xFFE9663E)
val CoralDark = Color(0xFFC24E2C)
val Cream = Color(0xFFFBF7F0)
val Sand = Color(0xFFEDE6D8)
val SlateText = Color(0xFF22303A)
val OnDarkText = Color(0xFFF2F6F8)
val SandDark = Color(0xFF12414F)
val MutedOnDark = Color(0xFFA9BAC2)

/**
 * brandCoral and brandDot are not referenced by either color scheme, so changing them leaves
 * Material components untouched.
 */
val brandCoral = Color(0xFFFF5D4D)
val brandDot = Color(0xFFFFFDF8)
