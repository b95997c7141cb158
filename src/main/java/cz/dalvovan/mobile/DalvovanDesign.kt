/*
 * Sets up the app's Material 3 look along with a few drawing and money-formatting helpers.
 * DalvovanTheme wraps its content in MaterialTheme with a custom light color scheme, a rounded
 * shape scale and a type scale, using the shared color constants declared below. LineIcon parses
 * an icon's path data string and draws it as a thin rounded stroke scaled to the requested size. A
 * second overload maps the screens' parameter names onto it. compactMoney shows whole-koruna
 * amounts without decimals and hands every other amount to Money.display.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

@Composable
fun DalvovanTheme(content: @Composable () -> Unit) {
    // Only these roles are overridden; unlisted ones such as displayLarge or labelSmall keep the
    // Material defaults.
    val typography = Typography().copy(
        headlineLarge = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 39.sp),
        headlineSmall = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp),
        titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp),
        titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
        bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 23.sp),
        bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 18.sp),
        labelLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
        labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    )
    // Color roles not passed here keep lightColorScheme's defaults, and outline and outlineVariant
    // both use Line.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Blue,
            onPrimary = Color(0xFFFFFFFF),
            primaryContainer = Ice,
            secondary = Color(0xFF315776),
            background = Surface,
            onBackground = Ink,
            surface = Color(0xFFFFFFFF),
            onSurface = Ink,
            surfaceVariant = Color(0xFFF0F4F8),
            onSurfaceVariant = Muted,
            outline = Line,
            outlineVariant = Line
        ),
        shapes = Shapes(
            extraSmall = RoundedCornerShape(8.dp),
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(18.dp),
            large = RoundedCornerShape(22.dp),
            extraLarge = RoundedCornerShape(28.dp)
        ),
        typography = typography,
        content = content
    )
}

/**
 * These are top-level values shared by the theme, and Ink is also LineIcon's default tint.
 */
val Ink = Color(0xFF142333)
val Muted = Color(0xFF718296)
val Line = Color(0xFFE0E7EF)
val Ice = Color(0xFFEAF4FF)
val Teal = Color(0xFF2CA78A)
val Amber = Color(0xFFC88825)

@Composable
fun LineIcon(
    icon: UiIcon,
    modifier: Modifier = Modifier,
    color: Color = Ink,
    iconSize: Dp = 24.dp,
    contentDescription: String? = null
) {
    // The parsed path is cached per icon, so recomposing with the same icon does not parse the
    // string again.
    val path = remember(icon) { PathParser().parsePathString(icon.path).toPath() }
    // Semantics are attached only when a description is given, so icons without one expose no
    // content description.
    Canvas(
        modifier
            .size(iconSize)
            .then(if (contentDescription != null) Modifier.semantics(mergeDescendants = false) { this.contentDescription = contentDescription } else Modifier)
    ) {
        // Icon paths are defined on a 24x24 grid.
        val scaleX = size.width / 24f
        // The x and y scales are computed separately, so a non-square canvas stretches the icon.
        // For example, a 48 px canvas gives a factor of 2 on each axis.
        val scaleY = size.height / 24f
        withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
            // The stroke is drawn inside the scaled space, so its width grows with the icon: 1.7
            // units at factor 2 becomes 3.4 px.
            drawPath(path, color, style = Stroke(width = 1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/** The screens' call shape of LineIcon: description, tint and size. */
@Composable
fun LineIcon(icon: UiIcon, description: String? = null, tint: Color = Ink, size: Dp = 24.dp) = LineIcon(icon, Modifier, tint, size, description)

/**
 * 150000 cents divides by 100, so it prints as 1 500 with Czech grouping plus " Kč", while 150050
 * goes to Money.display.
 */
fun compactMoney(cents: Long): String = if (cents % 100 == 0L) {
    "${NumberFormat.getIntegerInstance(Locale.forLanguageTag("cs-CZ")).format(cents / 100)} Kč"
} else Money.display(cents)
