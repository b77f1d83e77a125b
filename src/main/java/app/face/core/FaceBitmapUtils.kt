package app.face.core

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import kotlin.math.round

object FaceBitmapUtils {
    /**
     * 计算Bitmap图片左上角 width x height 区域的平均亮度。
     * 亮度使用感知亮度公式 (Y = 0.299*R + 0.587*G + 0.114*B) 计算，
     * 并乘以1000以进行整数运算。
     *
     * @param width 要检查区域的宽度 (应 <= bitmap.width)
     * @param height 要检查区域的高度 (应 <= bitmap.height)
     * @return 0.0f 到 255.0f 之间的平均亮度（保留两位小数），如果出错或尺寸无效则返回0.0f
     */
    fun calculateBrightness(bitmap: Bitmap, width: Int, height: Int): Float {
        val startX = 0 // 选取的区域左上角 X 坐标
        val startY = 0 // 选取的区域左上角 Y 坐标
        if (width <= 0 || height <= 0) {
            return 0.0f
        }
        // Long because sums overflow an Int: above 8421 white pixels, 255000 each passes
        // Int.MAX_VALUE.
        var totalLuminance = 0L
        val pixelsInArea = width * height
        if (pixelsInArea == 0) return 0.0f
        val pixels = IntArray(pixelsInArea)
        try {
            // Stride equals width, so rows are packed back to back in pixels.
            bitmap.getPixels(pixels, 0, width, startX, startY, width, height)
        } catch (e: IllegalArgumentException) { // Catch if region is out of bounds
            Log.e(
                "FaceAIBitmapUtils",
                "Error getting pixels. Invalid region? startX=$startX, startY=$startY, width=$width, height=$height, bitmapWidth=${bitmap.width}, bitmapHeight=${bitmap.height}",
                e
            )
            return 0.0f
        } catch (e: Exception) {
            Log.e(
                "FaceAIBitmapUtils",
                "Unexpected error getting pixels: ${e.message}",
                e
            )
            return 0.0f
        }
        for (pixel in pixels) {
            val red = Color.red(pixel)
            val green = Color.green(pixel)
            val blue = Color.blue(pixel)
            // Weights sum to 1000, so a white pixel scores 255000; alpha is ignored.
            val luminance = (red * 299 + green * 587 + blue * 114)
            totalLuminance += luminance
        }
        val averageLuminance = totalLuminance.toDouble() / (pixelsInArea * 1000.0)
        // Rounds to two decimals, e.g. 127.456 becomes 127.46.
        return (round(averageLuminance * 100.0) / 100.0).toFloat()
    }
}
