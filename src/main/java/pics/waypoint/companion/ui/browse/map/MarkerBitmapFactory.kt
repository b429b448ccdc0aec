package pics.waypoint.companion.ui.browse.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/** Renders one photo into a map-marker bitmap. */
object MarkerBitmapFactory {
    /**
     * Build a [sizePx]×[sizePx] bitmap: the photo center-cropped into a rounded square
     * (corner = 26% of the size), stroked with a [ringPx]-wide [ringColor] border.
     */
    fun render(src: Bitmap, sizePx: Int, ringPx: Float, ringColor: Int): Bitmap {
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val size = sizePx.toFloat()
        // For a 100 px marker the corner radius is 26 px.
        val corner = 0.26f * size
        // A stroke is centered on its path, so insetting by half the ring width keeps the whole
        // ring inside the bitmap.
        val inset = ringPx / 2f
        val rect = RectF(inset, inset, size - inset, size - inset)

        // Photo first, clipped to the rounded square.
        val clip = Path().apply { addRoundRect(rect, corner, corner, Path.Direction.CW) }
        // Save and restore scope the clip to the photo, so the ring drawn after it is not clipped.
        canvas.save()
        canvas.clipPath(clip)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
        drawCenterCrop(canvas, src, rect, paint)
        canvas.restore()

        // Ring on top, so it sits crisply over the photo edge.
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = ringPx
            color = ringColor
        }
        canvas.drawRoundRect(rect, corner, corner, ringPaint)
        return out
    }

    /** Scale [src] to aspect-fill [dst] and center it (CSS `object-fit: cover`). */
    private fun drawCenterCrop(canvas: Canvas, src: Bitmap, dst: RectF, paint: Paint) {
        // A zero-sized source would divide by zero in the scale, so nothing is drawn and the area
        // stays transparent.
        if (src.width <= 0 || src.height <= 0) return
        // The larger ratio makes the photo cover both sides; a 200×100 source into 50×50 scales by
        // 0.5 to 100×50 and is shifted 25 px left.
        val scale = maxOf(dst.width() / src.width, dst.height() / src.height)
        val sw = src.width * scale
        val sh = src.height * scale
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(dst.centerX() - sw / 2f, dst.centerY() - sh / 2f)
        }
        canvas.drawBitmap(src, matrix, paint)
    }
}
