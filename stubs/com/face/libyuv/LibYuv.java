// Stand-in for the native libyuv wrapper. In plain Java it converts between Bitmaps, NV21, I420
// and YUV_420_888 camera planes using BT.601 limited-range YUV (Y 16..235), and rotates frames
// clockwise by 0/90/180/270 degrees or mirrors them left-right.
//
// Layouts used here (cw = (width + 1) / 2, ch = (height + 1) / 2):
//   NV21: Y (width * height), then ch rows of interleaved V,U pairs (2 * cw bytes per row).
//   I420: Y (width * height), then U (cw * ch), then V (cw * ch).
package com.face.libyuv;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

public final class LibYuv {

    private LibYuv() {
    }

    /** One plane of 8-bit samples: sample (x, y) is at offset + y * rowStride + x * pixelStride. */
    private record Plane(ByteBuffer buf, int offset, int rowStride, int pixelStride) {
        int at(int x, int y) {
            return buf.get(offset + y * rowStride + x * pixelStride) & 0xFF;
        }

        static Plane of(byte[] data, int offset, int rowStride, int pixelStride) {
            return new Plane(ByteBuffer.wrap(data), offset, rowStride, pixelStride);
        }
    }

    /** Converts the top-left width x height pixels of the bitmap to NV21; chroma averages 2x2 blocks. */
    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        byte[] nv21 = new byte[width * height + 2 * cw * ch];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            nv21[i] = (byte) lumaOf((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
        }
        int out = width * height;
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = 2 * cy; y < Math.min(2 * cy + 2, height); y++) {
                    for (int x = 2 * cx; x < Math.min(2 * cx + 2, width); x++) {
                        int c = argb[y * width + x];
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                r = (r + n / 2) / n;
                g = (g + n / 2) / n;
                b = (b + n / 2) / n;
                nv21[out++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128); // V
                nv21[out++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128); // U
            }
        }
        return nv21;
    }

    /**
     * Copies a YUV_420_888 image into an I420 byte array, rotated clockwise by rotationDegrees.
     * For 90 and 270 the result is image.getHeight() wide and image.getWidth() high.
     */
    public static byte[] imageToI420(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("expected YUV_420_888, got format " + image.getFormat());
        }
        int deg = normalizeRotation(rotationDegrees);
        int w = image.getWidth();
        int h = image.getHeight();
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        Image.Plane[] planes = image.getPlanes();
        byte[] i420 = new byte[w * h + 2 * cw * ch];
        transformPlane(planeOf(planes[0]), w, h, deg, false, i420, 0, 1);
        transformPlane(planeOf(planes[1]), cw, ch, deg, false, i420, w * h, 1);
        transformPlane(planeOf(planes[2]), cw, ch, deg, false, i420, w * h + cw * ch, 1);
        return i420;
    }

    /**
     * Converts an I420 array of width x height to packed 32-bit pixels. Only FOURCC_ABGR is
     * supported: 4 bytes per pixel, R, G, B, A (A = 255) in memory order.
     */
    public static byte[] convertFromI420(byte[] i420, int width, int height, int fourcc) {
        if (fourcc != FourCC.FOURCC_ABGR) {
            throw new IllegalArgumentException("unsupported fourcc 0x" + Integer.toHexString(fourcc));
        }
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        int ySize = width * height;
        requireLength(i420, ySize + 2 * cw * ch);
        int[] colors = toColors(Plane.of(i420, 0, width, 1), Plane.of(i420, ySize, cw, 1),
                Plane.of(i420, ySize + cw * ch, cw, 1), width, height, 0);
        byte[] rgba = new byte[colors.length * 4];
        for (int i = 0, o = 0; i < colors.length; i++) {
            int c = colors[i];
            rgba[o++] = (byte) (c >> 16);
            rgba[o++] = (byte) (c >> 8);
            rgba[o++] = (byte) c;
            rgba[o++] = (byte) (c >>> 24);
        }
        return rgba;
    }

    /**
     * Draws three YUV 4:2:0 planes of width x height into out, rotated clockwise by rotation.
     * out must already have the rotated size (height x width for 90 and 270). Samples are read
     * from index 0 of each buffer, whatever the buffer's position.
     */
    public static void nativeImageToBitmap(ByteBuffer y, int yStride, ByteBuffer u, int uStride,
                                           ByteBuffer v, int vStride, int uvPixelStride,
                                           int width, int height, Bitmap out, int rotation) {
        int deg = normalizeRotation(rotation);
        boolean swap = deg == 90 || deg == 270;
        int dw = swap ? height : width;
        int dh = swap ? width : height;
        if (out.getWidth() != dw || out.getHeight() != dh) {
            throw new IllegalArgumentException("bitmap is " + out.getWidth() + "x" + out.getHeight()
                    + ", expected " + dw + "x" + dh);
        }
        int[] colors = toColors(new Plane(y, 0, yStride, 1), new Plane(u, 0, uStride, uvPixelStride),
                new Plane(v, 0, vStride, uvPixelStride), width, height, deg);
        out.setPixels(colors, 0, dw, 0, 0, dw, dh);
    }

    /** Rotates an NV21 frame clockwise by 0/90/180/270; for 90 and 270 the result is height x width. */
    public static byte[] rotate(byte[] src, int width, int height, int degrees, int fourcc) {
        requireNv21(fourcc);
        return transformNv21(src, width, height, normalizeRotation(degrees), false);
    }

    /** Mirrors an NV21 frame left-right. */
    public static byte[] mirror(byte[] src, int width, int height, int fourcc) {
        requireNv21(fourcc);
        return transformNv21(src, width, height, 0, true);
    }

    /** Draws an NV21 frame of width x height into the top-left of out. */
    public static void NV21ToBitmap(byte[] nv21, Bitmap out, int width, int height) {
        int cw = (width + 1) / 2;
        int ySize = width * height;
        requireLength(nv21, ySize + 2 * cw * ((height + 1) / 2));
        int[] colors = toColors(Plane.of(nv21, 0, width, 1), Plane.of(nv21, ySize + 1, 2 * cw, 2),
                Plane.of(nv21, ySize, 2 * cw, 2), width, height, 0);
        out.setPixels(colors, 0, width, 0, 0, width, height);
    }

    /**
     * Writes width * height * 3 floats (R, G, B per pixel, row by row) into out at its position,
     * in out's byte order, each channel normalised as (v - 127.5) / 128.
     */
    public static void bitmapToFloatBuffer(Bitmap bitmap, ByteBuffer out, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        for (int c : argb) {
            out.putFloat((((c >> 16) & 0xFF) - 127.5f) / 128f);
            out.putFloat((((c >> 8) & 0xFF) - 127.5f) / 128f);
            out.putFloat(((c & 0xFF) - 127.5f) / 128f);
        }
    }

    // ---- helpers ----

    private static byte[] transformNv21(byte[] src, int w, int h, int deg, boolean mirror) {
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        int ySize = w * h;
        requireLength(src, ySize + 2 * cw * ch);
        byte[] dst = new byte[ySize + 2 * cw * ch];
        transformPlane(Plane.of(src, 0, w, 1), w, h, deg, mirror, dst, 0, 1);
        transformPlane(Plane.of(src, ySize, 2 * cw, 2), cw, ch, deg, mirror, dst, ySize, 2); // V
        transformPlane(Plane.of(src, ySize + 1, 2 * cw, 2), cw, ch, deg, mirror, dst, ySize + 1, 2); // U
        return dst;
    }

    /** Writes the w x h plane rotated by deg (then mirrored if asked) to dst, one sample every dstPixelStride. */
    private static void transformPlane(Plane src, int w, int h, int deg, boolean mirror,
                                       byte[] dst, int dstOffset, int dstPixelStride) {
        boolean swap = deg == 90 || deg == 270;
        int dw = swap ? h : w;
        int dh = swap ? w : h;
        int i = dstOffset;
        for (int dy = 0; dy < dh; dy++) {
            for (int dx = 0; dx < dw; dx++) {
                int mx = mirror ? dw - 1 - dx : dx;
                dst[i] = (byte) src.at(srcX(mx, dy, w, h, deg), srcY(mx, dy, w, h, deg));
                i += dstPixelStride;
            }
        }
    }

    /** ARGB colours of the w x h YUV 4:2:0 image rotated by deg. */
    private static int[] toColors(Plane y, Plane u, Plane v, int w, int h, int deg) {
        boolean swap = deg == 90 || deg == 270;
        int dw = swap ? h : w;
        int dh = swap ? w : h;
        int[] colors = new int[dw * dh];
        for (int dy = 0; dy < dh; dy++) {
            for (int dx = 0; dx < dw; dx++) {
                int sx = srcX(dx, dy, w, h, deg);
                int sy = srcY(dx, dy, w, h, deg);
                colors[dy * dw + dx] = yuvToColor(y.at(sx, sy), u.at(sx / 2, sy / 2), v.at(sx / 2, sy / 2));
            }
        }
        return colors;
    }

    // Destination (dx, dy) of a clockwise rotation reads source (srcX, srcY) of the w x h source.
    private static int srcX(int dx, int dy, int w, int h, int deg) {
        return switch (deg) {
            case 90 -> dy;
            case 180 -> w - 1 - dx;
            case 270 -> w - 1 - dy;
            default -> dx;
        };
    }

    private static int srcY(int dx, int dy, int w, int h, int deg) {
        return switch (deg) {
            case 90 -> h - 1 - dx;
            case 180 -> h - 1 - dy;
            case 270 -> dx;
            default -> dy;
        };
    }

    private static int lumaOf(int r, int g, int b) {
        return ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
    }

    private static int yuvToColor(int y, int u, int v) {
        int c = 298 * (y - 16);
        int d = u - 128;
        int e = v - 128;
        int r = clamp((c + 409 * e + 128) >> 8);
        int g = clamp((c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((c + 516 * d + 128) >> 8);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : Math.min(x, 255);
    }

    private static Plane planeOf(Image.Plane p) {
        return new Plane(p.getBuffer(), 0, p.getRowStride(), p.getPixelStride());
    }

    private static int normalizeRotation(int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        if (d % 90 != 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90: " + degrees);
        }
        return d;
    }

    private static void requireNv21(int fourcc) {
        if (fourcc != FourCC.FOURCC_NV21) {
            throw new IllegalArgumentException("only FOURCC_NV21 is supported, got 0x" + Integer.toHexString(fourcc));
        }
    }

    private static void requireLength(byte[] data, int needed) {
        if (data.length < needed) {
            throw new IllegalArgumentException("buffer has " + data.length + " bytes, needs " + needed);
        }
    }
}
