/*
 * Draws an animated welcome emblem in which eight small rounded tiles circle a central logo over
 * faint orbit rings and a soft glow. One infinite transition drives four values: spin moves the
 * tiles along their rings, counter turns a decorative ring the other way, pulse scales both the
 * glow and the logo, and bob lifts the tiles up and down. On each frame the canvas reads the fixed
 * Sats table, turns each entry into a point on an ellipse, and passes it to drawSatellite, which
 * paints the tile and picks a glyph by kind. All canvas geometry is a fraction of the canvas's
 * shorter side, so the emblem keeps its proportions at any box size.
 */
package online.belrilor.clever.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import online.belrilor.clever.R

/**
 * kind selects the colour and glyph in drawSatellite. ring and size are fractions of the canvas's
 * shorter side, start is an angle in degrees, and speed multiplies spin.
 */
private data class Sat(
    val kind: Int,
    val ring: Float,
    val start: Float,
    val size: Float,
    val speed: Float,
)

/**
 * Two rings of four tiles each: the inner ring sits at 0.34 with speed 1.0 and the outer at 0.47
 * with speed 0.72. Each kind from 0 to 7 appears once. The ring radii match the two stroked
 * circles drawn below.
 */
private val Sats = listOf(
    Sat(0, 0.34f, 18f, 0.118f, 1.0f),
    Sat(1, 0.34f, 92f, 0.100f, 1.0f),
    Sat(2, 0.34f, 168f, 0.112f, 1.0f),
    Sat(3, 0.34f, 248f, 0.104f, 1.0f),
    Sat(4, 0.47f, 48f, 0.092f, 0.72f),
    Sat(5, 0.47f, 128f, 0.108f, 0.72f),
    Sat(6, 0.47f, 208f, 0.100f, 0.72f),
    Sat(7, 0.47f, 300f, 0.096f, 0.72f),
)

@Composable
fun WelcomeOrbit(modifier: Modifier = Modifier) {
    /**
     * All four animations share this transition, so they start together and keep running while the
     * composable is in composition.
     */
    val inf = rememberInfiniteTransition(label = "orbit")
    /**
     * spin goes linearly from 0 to 360 degrees over 32 s and then restarts. For speed 1.0 tiles
     * the restart lands on the same angle.
     */
    val spin by inf.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(32_000, easing = LinearEasing)),
        label = "spin",
    )
    /**
     * counter goes from 360 down to 0 over 48 s, so the ring it rotates turns in the opposite
     * sense to the tiles.
     */
    val counter by inf.animateFloat(
        360f, 0f,
        infiniteRepeatable(tween(48_000, easing = LinearEasing)),
        label = "counter",
    )
    /**
     * RepeatMode.Reverse makes pulse sweep 0.96 to 1.05 and back, taking 3.8 s each way.
     */
    val pulse by inf.animateFloat(
        0.96f, 1.05f,
        infiniteRepeatable(tween(3_800), RepeatMode.Reverse),
        label = "pulse",
    )
    /**
     * bob swings between 0 and 1, taking 2.6 s each way. It is only used as a phase term in the
     * lift calculation.
     */
    val bob by inf.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2_600), RepeatMode.Reverse),
        label = "bob",
    )

    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // For a 300 by 400 box, s is 300, so the outer ring radius is 0.47 × 300 = 141 px.
            val s = size.minDimension
            val c = Offset(size.width / 2f, size.height / 2f)

            // The gradient radius equals the circle radius, so the glow fades to transparent
            // exactly at its edge. At s = 300 and pulse 1.05 that edge is 132.3 px from the
            // centre.
            drawCircle(
                Brush.radialGradient(
                    listOf(Color(0x337AE3A0), Color.Transparent),
                    c, s * 0.42f * pulse,
                ),
                s * 0.42f * pulse, c,
            )

            drawCircle(Color(0x227AE3A0), s * 0.34f, c, style = Stroke(1.dp.toPx()))
            drawCircle(Color(0x147AE3A0), s * 0.47f, c, style = Stroke(1.dp.toPx()))

            rotate(counter, c) {
                drawCircle(
                    Color(0x0DFFFFFF), s * 0.41f, c,
                    style = Stroke(1.dp.toPx(), cap = StrokeCap.Round),
                )
            }

            Sats.forEach { sat ->
                val ang = Math.toRadians((sat.start + spin * sat.speed).toDouble())
                // start / 40 gives each tile its own phase, and the result is scaled to at most 5
                // dp. Worked case: for start 18 at bob 0, sin(0.45π) ≈ 0.988, so the tile sits
                // about 4.9 dp lower, since y grows downward.
                val lift = (kotlin.math.sin((bob + sat.start / 40f) * Math.PI) * 5.dp.toPx()).toFloat()
                // The 0.92 factor on y flattens the orbit into an ellipse slightly wider than it
                // is tall. lift is added after that scaling.
                val p = Offset(
                    c.x + (kotlin.math.cos(ang) * s * sat.ring).toFloat(),
                    c.y + (kotlin.math.sin(ang) * s * sat.ring * 0.92f).toFloat() + lift,
                )
                // The tile side is size × s. For example, 0.118 × 300 = 35.4 px, centred on p.
                drawSatellite(sat.kind, p, sat.size * s)
            }
        }

        // The logo is a fixed 58 dp whatever the canvas size. Its graphicsLayer scale uses the
        // same pulse as the glow so the two breathe together. A null contentDescription leaves the
        // image out of accessibility output.
        Image(
            painter = painterResource(R.drawable.logo_app),
            contentDescription = null,
            modifier = Modifier
                .size(58.dp)
                .graphicsLayer { scaleX = pulse; scaleY = pulse }
                .clip(RoundedCornerShape(16.dp)),
        )
    }
}

/**
 * Paints a square tile of side tile centred on center in four layers: a shadow, the coloured body,
 * a faint white border, and a white glyph drawn inside an inset box.
 */
private fun DrawScope.drawSatellite(kind: Int, center: Offset, tile: Float) {
    val tl = Offset(center.x - tile / 2f, center.y - tile / 2f)
    val sz = Size(tile, tile)
    val rad = CornerRadius(tile * 0.28f)
    // Kinds 0 and 4 share one base colour. Any kind outside 0 to 6 falls to else, both here and in
    // the glyph switch.
    val base = when (kind) {
        0 -> Color(0xFFE50914)
        1 -> Color(0xFF111111)
        2 -> Color(0xFF2AABEE)
        3 -> Color(0xFFD62976)
        4 -> Color(0xFFE50914)
        5 -> Color(0xFF5865F2)
        6 -> Color(0xFF25D366)
        else -> Color(0xFF0077FF)
    }
    // The shadow is drawn first, shifted 2 dp down, so the body covers all of it except a 2 dp
    // strip along the bottom.
    drawRoundRect(Color(0xCC0C1411), tl + Offset(0f, 2.dp.toPx()), sz, rad)
    drawRoundRect(base, tl, sz, rad)
    drawRoundRect(
        Color.White.copy(alpha = 0.14f), tl, sz, rad, style = Stroke(1.dp.toPx()),
    )

    // The inset g is 22% of the tile on each side, which leaves a glyph box of iw = 56% of the
    // tile. For a 35.4 px tile, g ≈ 7.8 px and iw ≈ 19.8 px. All glyph points below are fractions
    // of iw measured from ic.
    val g = tile * 0.22f
    val ic = Offset(tl.x + g, tl.y + g)
    val iw = tile - g * 2f
    when (kind) {
        0 -> { // play
            val p = Path().apply {
                moveTo(ic.x + iw * 0.28f, ic.y + iw * 0.18f)
                lineTo(ic.x + iw * 0.82f, ic.y + iw * 0.50f)
                lineTo(ic.x + iw * 0.28f, ic.y + iw * 0.82f)
                close()
            }
            drawPath(p, Color.White)
        }
        1 -> { // two facing chevrons
            // The second moveTo starts a separate open subpath. The path is stroked rather than
            // filled, so each open end gets a round cap.
            val xPath = Path().apply {
                moveTo(ic.x + iw * 0.12f, ic.y + iw * 0.18f)
                lineTo(ic.x + iw * 0.42f, ic.y + iw * 0.48f)
                lineTo(ic.x + iw * 0.12f, ic.y + iw * 0.82f)
                moveTo(ic.x + iw * 0.88f, ic.y + iw * 0.18f)
                lineTo(ic.x + iw * 0.52f, ic.y + iw * 0.48f)
                lineTo(ic.x + iw * 0.88f, ic.y + iw * 0.82f)
            }
            drawPath(xPath, Color.White, style = Stroke(tile * 0.09f, cap = StrokeCap.Round))
        }
        2 -> { // paper plane
            val p = Path().apply {
                moveTo(ic.x + iw * 0.12f, ic.y + iw * 0.48f)
                lineTo(ic.x + iw * 0.88f, ic.y + iw * 0.18f)
                lineTo(ic.x + iw * 0.42f, ic.y + iw * 0.86f)
                lineTo(ic.x + iw * 0.38f, ic.y + iw * 0.58f)
                close()
            }
            drawPath(p, Color.White)
        }
        3 -> { // camera
            // The outline fills the whole inset box, the lens circle is centred in it, and a small
            // filled dot sits near its top-right corner.
            drawRoundRect(
                Color.White, ic, Size(iw, iw),
                CornerRadius(iw * 0.28f), style = Stroke(tile * 0.08f),
            )
            drawCircle(Color.White, iw * 0.18f, Offset(ic.x + iw / 2f, ic.y + iw / 2f), style = Stroke(tile * 0.07f))
            drawCircle(Color.White, tile * 0.035f, Offset(ic.x + iw * 0.78f, ic.y + iw * 0.22f))
        }
        4 -> { // N
            // The letter is a single stroked polyline with square caps, and its line width is 10%
            // of the tile.
            val right = ic.x + iw * 0.82f
            val stem = tile * 0.10f
            val pn = Path().apply {
                moveTo(ic.x + iw * 0.18f, ic.y + iw * 0.86f)
                lineTo(ic.x + iw * 0.18f, ic.y + iw * 0.14f)
                lineTo(ic.x + iw * 0.46f, ic.y + iw * 0.14f)
                lineTo(right, ic.y + iw * 0.86f)
                lineTo(right, ic.y + iw * 0.14f)
            }
            drawPath(pn, Color.White, style = Stroke(width = stem, cap = StrokeCap.Square))
        }
        5 -> { // two dots under an arc
            drawCircle(
                Color.White,
                radius = iw * 0.08f,
                center = Offset(ic.x + iw * 0.34f, ic.y + iw * 0.48f),
            )
            drawCircle(
                Color.White,
                radius = iw * 0.08f,
                center = Offset(ic.x + iw * 0.66f, ic.y + iw * 0.48f),
            )
            val shoulders = Path().apply {
                moveTo(ic.x + iw * 0.22f, ic.y + iw * 0.28f)
                // The control point lies above both endpoints, so the curve bows upward. Its apex,
                // at the curve's midpoint, is at 0.25 × 0.28 + 0.5 × 0.08 + 0.25 × 0.28 = 0.18 iw.
                quadraticTo(
                    ic.x + iw * 0.50f, ic.y + iw * 0.08f,
                    ic.x + iw * 0.78f, ic.y + iw * 0.28f,
                )
            }
            drawPath(shoulders, Color.White, style = Stroke(tile * 0.07f, cap = StrokeCap.Round))
        }
        6 -> { // ring with a tail
            drawCircle(Color.White, iw * 0.28f, Offset(ic.x + iw / 2f, ic.y + iw * 0.42f), style = Stroke(tile * 0.07f))
            // The path is left open, but a fill draw closes it implicitly, so it renders as a
            // filled triangle below the ring.
            val tail = Path().apply {
                moveTo(ic.x + iw * 0.28f, ic.y + iw * 0.62f)
                lineTo(ic.x + iw * 0.22f, ic.y + iw * 0.86f)
                lineTo(ic.x + iw * 0.48f, ic.y + iw * 0.68f)
            }
            drawPath(tail, Color.White)
        }
        else -> { // VK mark
            // A closed polygon is drawn filled, built from two upper arms that meet in a lower
            // notch.
            val vk = Path().apply {
                moveTo(ic.x + iw * 0.12f, ic.y + iw * 0.28f)
                lineTo(ic.x + iw * 0.32f, ic.y + iw * 0.28f)
                lineTo(ic.x + iw * 0.46f, ic.y + iw * 0.58f)
                lineTo(ic.x + iw * 0.58f, ic.y + iw * 0.28f)
                lineTo(ic.x + iw * 0.88f, ic.y + iw * 0.28f)
                lineTo(ic.x + iw * 0.58f, ic.y + iw * 0.78f)
                lineTo(ic.x + iw * 0.42f, ic.y + iw * 0.78f)
                close()
            }
            drawPath(vk, Color.White)
        }
    }
}
