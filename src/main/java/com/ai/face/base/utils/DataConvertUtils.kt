/*
 * Converts camera frames and raw NV21 data into Bitmaps, mostly through the LibYuv native
 * bindings, and assembles NV21 bytes from three-plane YUV images. The ImageProxy paths take
 * rotation from the frame's rotationDegrees and swap width and height at 90 and 270. The NV21
 * paths that rotate take the angle from the caller. yuv420ThreePlanesToByte falls back on
 * copyPlane when the chroma planes are not already interleaved, and getVerifyFaceRect derives a
 * centred square from the frame size. No member keeps state between calls.
 */
package com.ai.face.base.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.util.Log
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import app.face.core.ParallelByteToIntConverter
import com.face.libyuv.FourCC
import com.face.libyuv.LibYuv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Objects

object DataConvertUtils {
    /**
     * rotation and mirror are ignored; the frame's own rotationDegrees is used.
     */
    @JvmStatic
    @Deprecated("现在无论输入参数如何，函数都会进行旋转",
            ReplaceWith("imageProxy2Bitmap(imageProxy)"))
    @OptIn(ExperimentalGetImage::class)
    fun imageProxy2Bitmap(imageProxy: ImageProxy, rotation:Int, mirror:Boolean):Bitmap {
        return imageProxy2Bitmap(imageProxy)
    }
    @OptIn(ExperimentalGetImage::class)
    @JvmStatic
    fun imageProxy2Bitmap(imageProxy: ImageProxy): Bitmap {
        // LibYuv.imageToI420 does the rotation, so width and height swap for 90 and 270: a 640x480
        // frame at 90 gives a 480x640 bitmap. A proxy without an image throws here.
        val rotation =imageProxy.imageInfo.rotationDegrees
        val i420 = LibYuv.imageToI420(Objects.requireNonNull(imageProxy.image),rotation)
        val width=if(rotation==90||rotation==270)imageProxy.height else imageProxy.width
        val height=if(rotation==90||rotation==270)imageProxy.width else imageProxy.height
        val argbData = LibYuv.convertFromI420(
                i420, width, height,
                FourCC.FOURCC_ABGR
        )
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Each four ABGR bytes become one packed int: 480x640 gives 1,228,800 bytes and 307,200
        // ints.
        val intArr = IntArray(argbData.size / 4)
        val segmentLength = 1024

        // Chunks starting at 0, 1024, 2048 … (300 in the example) convert in parallel on
        // Dispatchers.Default while this thread blocks.
        runBlocking(Dispatchers.Default) { ParallelByteToIntConverter(intArr.indices.step(segmentLength).toList(),intArr, argbData).convert() }
        bitmap.setPixels(intArr, 0, width, 0, 0, width, height)
        return bitmap

    }
    @OptIn(ExperimentalGetImage::class)
    @JvmStatic
    fun imageProxy2Bitmap(imageProxy: ImageProxy, bitmap:Bitmap) {
        // Fills the caller's bitmap instead of allocating; a proxy without an image leaves it
        // untouched.
        val image = imageProxy.image ?: return

        val rotation = imageProxy.imageInfo.rotationDegrees
        val originalWidth = image.width
        val originalHeight = image.height
        val bitmapWidth=bitmap.width
        val bitmapHeight=bitmap.height

        // 根据旋转角度计算目标尺寸
        val isRotated = (rotation == 90 || rotation == 270)
        val targetWidth = if (isRotated) originalHeight else originalWidth
        val targetHeight = if (isRotated) originalWidth else originalHeight

        // 验证Bitmap尺寸
        if (bitmapWidth != targetWidth || bitmapHeight != targetHeight) {
            // The bitmap must already have the rotated size, e.g. 480x640 for a 640x480 frame at
            // 90 degrees; otherwise nothing is written.
            Log.e("LibYuv", "Bitmap尺寸不匹配! 期望: ${targetWidth}x${targetHeight}, 实际: ${bitmapWidth}x${bitmapHeight}")
            return
        }

        val planes = image.planes
        // Only the U plane's pixelStride is passed; no separate V stride reaches the native call.
        LibYuv.nativeImageToBitmap(
            planes[0].buffer, planes[0].rowStride,  // Y
            planes[1].buffer, planes[1].rowStride,  // U
            planes[2].buffer, planes[2].rowStride,  // V
            planes[1].pixelStride,                 // 步长
            originalWidth, originalHeight,           // 原始尺寸
            bitmap,                                // 输出Bitmap
            rotation                               // 旋转角度
        )

    }

    /**
     * Round-trips through a quality-100 JPEG; returns null if decoding fails and applies no
     * rotation.
     */
    @JvmStatic
    fun NV21Data2Bitmap(data: ByteArray, width: Int, height: Int): Bitmap? {
        val image = YuvImage(data, ImageFormat.NV21, width, height, null)
        val stream = ByteArrayOutputStream()
        val rect = Rect(0, 0, width, height)
        image.compressToJpeg(rect, 100, stream)
        val jpegArray = stream.toByteArray()
        return BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.size)
    }
    @JvmStatic
    fun NV21Data2Bitmap(data: ByteArray, width: Int, height: Int,rotation:Int): Bitmap? {
        val image = YuvImage(data, ImageFormat.NV21, width, height, null)
        val stream = ByteArrayOutputStream()
        val rect = Rect(0, 0, width, height)
        image.compressToJpeg(rect, 100, stream)
        val jpegArray = stream.toByteArray()
        val src= BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.size)?:return null
        if ((rotation)!=0) {
            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            // The whole source is rotated with filtering, and any angle is accepted; the source is
            // then recycled, so only the new bitmap stays usable.
            val resultBitmap = Bitmap.createBitmap(
                src, 0, 0, width, height, matrix, true
            )
            src.recycle()
            return resultBitmap
        }
        return src
    }
    @JvmStatic
    fun NV21Data2Bitmap(nv21: ByteBuffer, width: Int, height: Int, rotate: Int,mirror: Boolean): Bitmap? {
       // A heap buffer's backing array is used without copying; a direct buffer is rewound and
       // copied up to its limit.
       var src= if (nv21.hasArray()) {
            nv21.array()
        } else {
           // 处理直接ByteBuffer，记得重置position
           nv21.rewind()
           val bytes = ByteArray(nv21.limit())
           nv21.get(bytes)
           bytes
       }
        var w=width
        var h=height
        if ((rotate)!=0){
            // Angles other than 90, 180 and 270 become 0.
            src= LibYuv.rotate(src,w, h,
                when(rotate){
                    90->90
                    180->180
                    270->270
                    else-> 0 }, FourCC.FOURCC_NV21
            )
            if(rotate==90||rotate==270){
                // apply yields the old h while its block sets h to the old w, so 640x480 becomes
                // w=480, h=640.
                w=h.apply { h=w }
            }
        }
        // 镜像在旋转之后进行，使用旋转后的尺寸
        val srcFlip = if (mirror) LibYuv.mirror(src,w, h, FourCC.FOURCC_NV21) else src
        // Any Exception from allocation or conversion is logged, and the method returns null.
        try {
            // ARGB格式：每个像素4字节 (width * height * 4)
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            LibYuv.NV21ToBitmap(srcFlip, bitmap, w, h)
            return bitmap
        } catch (e: Exception) {
            Log.e(
                "VisionProcessorBase",
                "Error: " + e.message
            )
        }

        return null
    }

    /**
     * Produces width*height*3/2 NV21 bytes: 640x480 gives 307,200 Y plus 153,600 VU = 460,800.
     */
    @Deprecated("已废弃")
    @JvmStatic
    fun yuv420ThreePlanesToByte(
            planes: Array<Image.Plane>,
            width: Int,
            height: Int
    ): ByteArray {
        val ySize: Int = width * height
        val data = ByteArray(ySize / 4 * 2 + ySize)

        val u = planes[1].buffer
        val v = planes[2].buffer
        val vPos = v.position()
        val uLim = u.limit()
        v.position(vPos + 1)
        u.limit(uLim - 1)
        // For 640x480, uvSize is 153,600, so V must have 153,598 bytes left after the one-byte
        // shift.
        val uvSize: Int = width * height * 2 / 4
        // Check whether V, shifted by one byte, overlaps U, i.e. the planes
        // are already interleaved as NV21.
        val cornerEquals = v.remaining() == uvSize - 2 && v.compareTo(u) == 0
        // Restore buffer position and limit
        v.position(vPos)
        u.limit(uLim)
        if (cornerEquals) {
            // Already NV21: copy Y, the first V byte, then the interleaved VU bytes.
            planes[0].buffer[data, 0, ySize]
            // Relative gets advance each buffer's position; Y fills [0, ySize), V's first byte
            // lands at ySize and U's uvSize-1 bytes follow.
            planes[2].buffer[data, ySize, 1]
            planes[1].buffer[data, ySize + 1, uvSize - 1]
            return data
        }
        // Otherwise assemble NV21 by copying each plane.
        copyPlane(planes[0], width, height, data, 0, 1)
        // U lands on odd offsets from ySize+1 and V on even offsets from ySize, every second byte,
        // giving VU order.
        copyPlane(planes[1], width, height, data, ySize + 1, 2)
        copyPlane(planes[2], width, height, data, ySize, 2)
        return data
    }

    /**
     * Reads by absolute index after the rewind, so the buffer ends at position 0; out gets one
     * byte every pixelStride slots from offset.
     */
    @JvmStatic
    fun copyPlane(
        inPlane: Image.Plane, width: Int, height: Int, out: ByteArray, offset: Int, pixelStride: Int) {
        val buffer = inPlane.buffer
        buffer.rewind()
        val bufferSize = buffer.remaining()
        val rowStride = inPlane.rowStride
        val planeWidth = width
        val planeHeight = height
        // Process each row, skip pixels based on pixelStride.
        val rows = (bufferSize + rowStride - 1) / rowStride
        // Rows round up because the last row may be shorter than rowStride: 153,599 bytes at
        // stride 640 give 240 rows; an empty buffer copies nothing.
        if (rows == 0) {
            return
        }
        // Subsampling is inferred from the row count: 480 / 240 = 2 gives 320 columns, while a
        // full Y plane gives factor 1 and 640 columns.
        val scaleFactor = planeHeight / rows
        val cols = planeWidth / scaleFactor
        var pos = 0
        var `in` = 0
        var out_pos = offset
        for (row in 0..<rows) {
            `in` = pos
            for (col in 0..<cols) {
                out[out_pos] = buffer[`in`]
                out_pos += pixelStride
                `in` += inPlane.pixelStride
            }
            // Rows start rowStride apart, skipping padding after each row's last sample.
            pos += inPlane.rowStride
        }
    }

    /**
     * The shorter side is taken as width and the longer as height, as for a portrait frame; the
     * result is a centred square of side width - 2*scale, so 640x480 with scale 40 gives Rect(40,
     * 120, 440, 520).
     */
    @JvmStatic
    fun getVerifyFaceRect(imageProxy: ImageProxy, scale: Int): Rect {
        val imageWidth = Objects.requireNonNull<Image>(imageProxy.image).width
        val imageHeight = imageProxy.image!!.height
        var width: Int
        var height: Int
        if (imageWidth > imageHeight) {
            width = imageHeight
            height = Objects.requireNonNull<Image>(imageProxy.image).width
        } else {
            width = imageWidth
            height = imageHeight
        }

        height /= 2
        val halfWidth = width / 2
        val top = height - (halfWidth) + scale
        val bottom = height + (halfWidth) - scale
        val left = scale
        val right = width - scale
        return Rect(left, top, right, bottom)
    }
}
