package pics.waypoint.companion.ui.browse.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

/**
 * Renders the map marker for a traveler who is currently sharing: a white disc with a colored
 * ring + the traveler's emoji (or first initial), plus a small dark name pill underneath, all on
 * one bitmap. Falls back to `#FF5D4D` when the color can't be parsed.
 */
object PresenceBitmapFactory {
    /** A stable cache key for one traveler's marker appearance. */
    fun key(userId: String, emoji: String?, name: String, colorHex: String): String =
        "wp-presence-$userId-${emoji ?: ""}-$name-$colorHex"

    /**
     * All sizes are in dp, scaled by density; at density 2 the disc radius is 34 px and the ring 5
     * px.
     */
    fun render(emoji: String?, name: String, colorHex: String, density: Float): Bitmap {
        val dot = 17f * density
        val ringWidth = 2.5f * density
        val fontNamePx = 10f * density
        val pillPadX = 6f * density
        val gap = 3f * density

        // An unparseable color string falls back to the default ring color instead of throwing.
        val ringColor = runCatching { Color.parseColor(colorHex) }.getOrDefault(Color.parseColor("#FF5D4D"))

        // The name is cut to 14 characters so the pill width stays bounded.
        val shortName = name.take(14)
        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = fontNamePx
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        val nameWidth = namePaint.measureText(shortName)
        val pillW = nameWidth + pillPadX * 2f
        val pillH = fontNamePx + ringWidth * 2f

        // The bitmap is as wide as the larger of the ringed disc and the pill, plus 2 dp of slack
        // so antialiased edges aren't cut off.
        val width = maxOf(ringWidth * 2f + dot * 2f, pillW).toInt() + (2f * density).toInt()
        val height = (dot * 2f + ringWidth + gap + pillH + 2f * density).toInt()
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        val cx = width / 2f
        val cy = ringWidth + dot

        // White disc, then the colored ring around it.
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFFDF8") }
        canvas.drawCircle(cx, cy, dot, fill)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = ringWidth
            color = ringColor
        }
        canvas.drawCircle(cx, cy, dot, ring)

        // Emoji if set, else the name's first initial in the ring color.
        val glyph = emoji?.takeIf { it.isNotBlank() } ?: shortName.firstOrNull()?.uppercase() ?: "•"
        val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A blank emoji draws the initial, at the initial's size and in the ring color.
            textSize = (if (!emoji.isNullOrBlank()) 18f else 15f) * density
            textAlign = Paint.Align.CENTER
            if (emoji.isNullOrBlank()) {
                color = ringColor
                isFakeBoldText = true
            }
        }
        // Shifting by half of ascent plus descent centers the glyph vertically on the disc rather
        // than on its baseline.
        val glyphY = cy - (glyphPaint.descent() + glyphPaint.ascent()) / 2f
        canvas.drawText(glyph, cx, glyphY, glyphPaint)

        // Name pill.
        val pillTop = cy + dot + gap
        val pillRect = RectF(cx - pillW / 2f, pillTop, cx + pillW / 2f, pillTop + pillH)
        val pillBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E616140F") }
        canvas.drawRoundRect(pillRect, pillH / 2f, pillH / 2f, pillBg)
        namePaint.color = Color.parseColor("#FFFDF8")
        canvas.drawText(shortName, cx, pillRect.centerY() - (namePaint.descent() + namePaint.ascent()) / 2f, namePaint)
        return out
    }
}
