/*
 * Provides the shared shapes, a press-feedback modifier and the styled building blocks the screens
 * are assembled from: a backdrop, three button styles, a card, a status chip and an error banner.
 * All three buttons use the Pill shape at full width and a fixed 46dp height. BrandCard sends its
 * optional click through pressClick, so tappable cards shrink slightly when pressed instead of
 * showing a ripple. GhostButton passes its leading image to AuthIcon, which picks at most one of
 * the painter and the vector.
 */
package online.belrilor.clever.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * RoundedCornerShape caps each corner radius at half the shorter side, so 999dp gives fully round
 * ends at any height, for example 23dp radii on a 46dp button.
 */
val Pill = RoundedCornerShape(999.dp)
val CardShape = RoundedCornerShape(14.dp)

// Clickable without ripple that scales the element down slightly while pressed.
fun Modifier.pressClick(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // remember keeps one interaction source across recompositions. Both collectIsPressedAsState
    // and clickable use this same source, so the scale follows presses on this element only.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The spring eases between 1 and 0.97, so a 200dp-wide element is drawn about 194dp wide while
    // held and springs back on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 520f),
        label = "press",
    )
    // The scale is applied in graphicsLayer, so only drawing shrinks; the measured size stays the
    // same and neighbouring layout does not shift.
    this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
}

@Composable
fun BrandBackdrop(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Canvas is the first child of the Box, so it draws behind content. The circle is
        // centred horizontally just above the top edge. For example, on a 400x800 area the radius
        // is 336 and the centre is (200, -64), so the glow reaches down to about y=272.
        Canvas(Modifier.fillMaxSize()) {
            drawCircle(
                color = Color(0x1480E0A4),
                radius = size.maxDimension * 0.42f,
                center = Offset(size.width * 0.5f, size.height * -0.08f),
            )
        }
        content()
    }
}

@Composable
fun CtaButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = Pill,
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Mint2,
            contentColor = OnMint,
            disabledContainerColor = Mint2.copy(alpha = 0.35f),
            disabledContentColor = OnMint.copy(alpha = 0.5f),
        ),
        elevation = ButtonDefaults.buttonElevation(0.dp),
    ) {
        // The explicit OnMint label color takes precedence over the button's content color, so the
        // disabled content alpha does not reach this Text; only the container fades.
        Text(text, style = MaterialTheme.typography.labelLarge, color = OnMint)
    }
}

@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    painter: Painter? = null,
) {
    // The 16dp horizontal padding replaces OutlinedButton's default content padding, and the 1dp
    // border keeps the same color whether or not the button is enabled.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = Pill,
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = White,
        ),
        border = BorderStroke(1.dp, Color(0x22FFFFFF)),
    ) {
        // AuthIcon emits either an icon plus an 8dp gap or nothing at all, so with no image the
        // label starts directly after the padding.
        AuthIcon(painter, icon)
        Text(text, style = MaterialTheme.typography.labelLarge, color = White)
    }
}

@Composable
fun GoogleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    painter: Painter,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = Pill,
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color(0xFF1F1F1F),
            disabledContainerColor = Color.White.copy(alpha = 0.5f),
        ),
        elevation = ButtonDefaults.buttonElevation(0.dp),
    ) {
        // Color.Unspecified turns tinting off, so the painter keeps its own multi-color artwork.
        Icon(painter, null, Modifier.size(16.dp), tint = Color.Unspecified)
        Spacer(Modifier.width(8.dp))
        Text("Продолжить с Google", style = MaterialTheme.typography.labelLarge, color = Color(0xFF1F1F1F))
    }
}

@Composable
private fun AuthIcon(painter: Painter?, icon: ImageVector?) {
    // The painter branch is checked first, so when both a painter and a vector are passed, the
    // vector is ignored. Only the vector branch is tinted Mint.
    when {
        painter != null -> {
            Icon(painter, null, Modifier.size(16.dp), tint = Color.Unspecified)
            Spacer(Modifier.width(8.dp))
        }
        icon != null -> {
            Icon(icon, null, Modifier.size(16.dp), tint = Mint)
            Spacer(Modifier.width(8.dp))
        }
    }
}

@Composable
fun BrandCard(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before background so the fill follows the rounded corners. The click modifier
    // sits before padding, so the whole card, padding included, responds to touch. `highlighted`
    // swaps both the fill and the border color.
    Column(
        modifier
            .clip(CardShape)
            .background(if (highlighted) Color(0x1A3BCF7A) else Card)
            .border(1.dp, if (highlighted) Leaf.copy(alpha = 0.4f) else Line, CardShape)
            .then(if (onClick != null) Modifier.pressClick(onClick = onClick) else Modifier)
            .padding(14.dp),
        content = content,
    )
}

@Composable
fun StatusChip(text: String, live: Boolean, modifier: Modifier = Modifier) {
    // `live` switches all three colors together: the chip background, the 6dp dot and the text.
    Row(
        modifier
            .clip(Pill)
            .background(if (live) MintDim else Color(0x14FFFFFF))
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(if (live) Mint else Muted),
        )
        Text(
            text,
            style = MaterialTheme.typography.labelMedium,
            color = if (live) Mint else Muted,
        )
    }
}

@Composable
fun ErrorBanner(text: String, modifier: Modifier = Modifier) {
    // Blank or whitespace-only text renders nothing, so callers can pass an empty error state
    // without wrapping the call in a condition.
    if (text.isBlank()) return
    Text(
        text,
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x22FF8B8B))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        style = MaterialTheme.typography.bodySmall.copy(color = Danger),
        color = Danger,
    )
}
