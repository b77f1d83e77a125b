/*
 * Draws synthetic face frames and turns them into the camera formats the tests feed to the
 * verifier. A Spec places one face and sets its pose and expression. frame paints the background
 * and every Spec onto an ARGB_8888 bitmap; face and blank are shortcuts for one face or none. nv21
 * turns a bitmap into NV21 bytes through LibYuv, and imageProxy wraps those bytes as the three
 * planes of a YUV_420_888 ImageProxy.
 */
package com.ai.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.face.libyuv.LibYuv
import java.nio.ByteBuffer

/**
 * Faces drawn for the tests: a skin-coloured oval on a plain background, two dark eyes and a dark
 * mouth, as the detector stand-in reads them. Offsets are fractions of the face size.
 */
object TestFaces {
    /**
     * People differ in skin and background colour and in eye radius and mouth width, both
     * fractions of the face width.
     */
    class Look(val skin: Int, val background: Int, val eyeRadius: Float = 0.06f, val mouthWidth: Float = 0.36f)

    val ALICE = Look(Color.rgb(224, 172, 105), Color.rgb(40, 70, 200))
    /**
     * At the default width of 200, the eyes get radius 16 px against ALICE's 12, and the mouth is
     * 88 px wide against 72.
     */
    val BOB = Look(Color.rgb(141, 85, 36), Color.rgb(40, 160, 60), eyeRadius = 0.08f, mouthWidth = 0.44f)

    /**
     * The defaults centre a 200-wide face in a 640x480 frame. yaw and pitch shift the features by
     * fractions of the face size, and roll turns them by degrees about the centre.
     */
    class Spec(
        val cx: Float = 320f, val cy: Float = 240f, val width: Float = 200f, val look: Look = ALICE,
        val yaw: Float = 0f, val pitch: Float = 0f, val roll: Float = 0f,
        val mouthOpen: Boolean = false, val smile: Boolean = false, val eyesClosed: Boolean = false
    )

    /**
     * The background defaults to the first face's look, or ALICE's when there are none. Faces are
     * drawn in order, so later ones cover earlier ones.
     */
    fun frame(vararg faces: Spec, width: Int = 640, height: Int = 480, background: Int = faces.firstOrNull()?.look?.background ?: ALICE.background): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(background)
        faces.forEach { draw(canvas, it) }
        return bitmap
    }

    fun face(look: Look = ALICE, width: Float = 200f, yaw: Float = 0f, pitch: Float = 0f, roll: Float = 0f,
             mouthOpen: Boolean = false, smile: Boolean = false, eyesClosed: Boolean = false): Bitmap =
        frame(Spec(width = width, look = look, yaw = yaw, pitch = pitch, roll = roll, mouthOpen = mouthOpen, smile = smile, eyesClosed = eyesClosed))

    /**
     * No faces, so the frame is plain ALICE background.
     */
    fun blank(width: Int = 640, height: Int = 480): Bitmap = frame(width = width, height = height)

    private fun draw(canvas: Canvas, s: Spec) {
        val w = s.width
        // The oval is 1.3 times as tall as it is wide: a 200-wide face is 260 tall, with top 240 -
        // 130 = 110.
        val h = w * 1.3f
        val top = s.cy - h / 2
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = s.look.skin }
        // The outline is drawn before the rotation, so roll turns only the eyes and mouth.
        canvas.drawOval(RectF(s.cx - w / 2, top, s.cx + w / 2, top + h), paint)
        canvas.save()
        canvas.rotate(s.roll, s.cx, s.cy)
        paint.color = Color.BLACK
        // yaw moves the features sideways by yaw times width: 0.12 on 200 is 24 px.
        val x = s.cx + s.yaw * w
        // Eyes sit at 40% of the height (110 + 104 = 214 by default). A positive pitch lifts eyes
        // and mouth together by pitch times height: 0.1 gives 26 px.
        val eyeY = top + 0.40f * h - s.pitch * h
        val mouthY = top + 0.75f * h - s.pitch * h
        for (side in intArrayOf(-1, 1)) {
            // Each eye sits 0.2 of the width from the centre line: ±40 px at width 200.
            val ex = x + side * 0.2f * w
            // A closed eye is a 3 px-tall bar, 0.12 of the width long.
            if (s.eyesClosed) canvas.drawRect(ex - 0.06f * w, eyeY - 1.5f, ex + 0.06f * w, eyeY + 1.5f, paint)
            else canvas.drawCircle(ex, eyeY, s.look.eyeRadius * w, paint)
        }
        val half = s.look.mouthWidth * w / 2
        // An open mouth takes precedence over a smile. A smile is a fixed 0.6-width line, 120 px
        // at width 200, wider than either look's neutral mouth.
        when {
            s.mouthOpen -> canvas.drawOval(RectF(x - half, mouthY - 0.06f * h, x + half, mouthY + 0.06f * h), paint)
            s.smile -> canvas.drawRect(x - 0.30f * w, mouthY - 2f, x + 0.30f * w, mouthY + 2f, paint)
            else -> canvas.drawRect(x - half, mouthY - 2f, x + half, mouthY + 2f, paint)
        }
        // Undoes the roll so that later faces on the same canvas are drawn unrotated.
        canvas.restore()
    }

    /** NV21 bytes of a bitmap, as a camera delivers them (the library's own conversion). */
    fun nv21(bitmap: Bitmap): ByteArray = LibYuv.bitmapToNv21(bitmap, bitmap.width, bitmap.height)

    /**
     * Serves as both an Image.Plane and an ImageProxy.PlaneProxy, so the same objects back the
     * Image and the proxy.
     */
    private class Plane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane(), ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        // Every caller gets its own position and limit over the shared bytes, so reading one plane
        // leaves the next reader's position untouched.
        override fun getBuffer(): ByteBuffer = buffer.duplicate()
    }

    /** A YUV_420_888 camera frame of the bitmap (V and U interleaved, pixel stride 2), as CameraX hands it on. */
    fun imageProxy(bitmap: Bitmap, rotationDegrees: Int = 0): ImageProxy {
        val w = bitmap.width
        val h = bitmap.height
        // NV21 is w*h luma bytes followed by w*h/2 bytes of interleaved V,U pairs.
        val data = nv21(bitmap)
        val y = Plane(ByteBuffer.wrap(data, 0, w * h).slice(), w, 1)
        // V starts at the first chroma byte and U one byte later. Each is w*h/2 - 1 long, so
        // neither reaches past the array. For 64x48: Y holds 3072 bytes, V starts at 3072 with
        // 1535 bytes, and U starts at 3073 with 1535. A row stride of w covers w/2 pairs per row.
        val v = Plane(ByteBuffer.wrap(data, w * h, w * h / 2 - 1).slice(), w, 2)
        val u = Plane(ByteBuffer.wrap(data, w * h + 1, w * h / 2 - 1).slice(), w, 2)
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            // Y, U, V order, as YUV_420_888 lists its planes.
            override fun getPlanes(): Array<Image.Plane> = arrayOf(y, u, v)
            override fun close() {}
        }
        val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            // Passes through the rotation the caller asked for.
            override fun getRotationDegrees() = rotationDegrees
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        return object : ImageProxy {
            private var crop = Rect(0, 0, w, h)
            override fun close() {}
            override fun getCropRect() = crop
            /**
             * A null crop resets to the full frame, the same as the starting value.
             */
            override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getHeight() = h
            override fun getWidth() = w
            override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(y, u, v)
            override fun getImageInfo() = info
            override fun getImage() = image
        }
    }
}
