// Stand-in for the silent (passive) liveness engine. There is no neural network: the score is a
// deterministic measure of how much visual structure the face box holds in the NV21 frame:
//   t = mean absolute difference between neighbouring luma samples (texture and edges),
//   s = standard deviation of the luma samples (contrast),
//   c = sqrt(var(U) + var(V)) over the chroma samples (variety of tones),
//   score = 1 - exp(-(t / 4 + s / 32 + c / 16)), which lies in [0, 1).
// A flat single-colour patch scores 0; a face with features and varied tones scores close to 1.
// It cannot tell a real face from a photo of one.
package com.silent.engine;

import android.content.res.AssetManager;
import com.face.libyuv.FourCC;
import com.face.libyuv.LibYuv;
import java.util.ArrayDeque;

public final class SilentLiveEngine {
    /** detectLiveWithVoting averages this many most recent scores. */
    private static final int VOTES = 5;

    private final AssetManager assets;
    private final ArrayDeque<Float> recent = new ArrayDeque<>();
    private boolean ready;

    public SilentLiveEngine(AssetManager assets) {
        this.assets = assets;
    }

    /** Makes the engine ready; returns false (and stays unusable) without an AssetManager. */
    public synchronized boolean init() {
        ready = assets != null;
        recent.clear();
        return ready;
    }

    /** After this, detect calls return 0 until init() is called again. */
    public synchronized void destroy() {
        ready = false;
        recent.clear();
    }

    /**
     * Scores the face box of an NV21 frame of width x height. With a non-zero rotation the frame is
     * first rotated clockwise by it and the box is taken in the rotated frame. Returns 0 when the
     * engine is not ready or the box covers less than 2x2 pixels of the frame.
     */
    public synchronized float detectLive(byte[] nv21, int width, int height, int rotation, SilentFaceBox box) {
        if (!ready) {
            return 0f;
        }
        if (rotation % 360 != 0) {
            nv21 = LibYuv.rotate(nv21, width, height, rotation, FourCC.FOURCC_NV21);
            if (Math.abs(rotation % 180) == 90) {
                int t = width;
                width = height;
                height = t;
            }
        }
        int cw = (width + 1) / 2;
        int ySize = width * height;
        if (nv21.length < ySize + 2 * cw * ((height + 1) / 2)) {
            throw new IllegalArgumentException("NV21 buffer too small for " + width + "x" + height);
        }
        int x0 = Math.max(0, (int) Math.floor(box.left));
        int y0 = Math.max(0, (int) Math.floor(box.top));
        int x1 = Math.min(width, (int) Math.ceil(box.right));
        int y1 = Math.min(height, (int) Math.ceil(box.bottom));
        if (x1 - x0 < 2 || y1 - y0 < 2) {
            return 0f;
        }

        // Luma: contrast (standard deviation) and texture (mean neighbour difference).
        double sum = 0, sumSq = 0, diff = 0;
        long diffCount = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int v = luma(nv21, width, x, y);
                sum += v;
                sumSq += (double) v * v;
                if (x + 1 < x1) {
                    diff += Math.abs(luma(nv21, width, x + 1, y) - v);
                    diffCount++;
                }
                if (y + 1 < y1) {
                    diff += Math.abs(luma(nv21, width, x, y + 1) - v);
                    diffCount++;
                }
            }
        }
        int n = (x1 - x0) * (y1 - y0);
        double s = stdDev(sum, sumSq, n);
        double t = diff / diffCount;

        // Chroma: spread of the V,U pairs covering the box.
        double su = 0, suSq = 0, sv = 0, svSq = 0;
        int m = 0;
        for (int cy = y0 / 2; cy <= (y1 - 1) / 2; cy++) {
            for (int cx = x0 / 2; cx <= (x1 - 1) / 2; cx++) {
                int i = ySize + cy * 2 * cw + 2 * cx;
                int v = nv21[i] & 0xFF;
                int u = nv21[i + 1] & 0xFF;
                sv += v;
                svSq += (double) v * v;
                su += u;
                suSq += (double) u * u;
                m++;
            }
        }
        double c = Math.hypot(stdDev(su, suSq, m), stdDev(sv, svSq, m));

        return (float) (1.0 - Math.exp(-(t / 4.0 + s / 32.0 + c / 16.0)));
    }

    /** detectLive, then the average of this score and up to VOTES - 1 previous ones. */
    public synchronized float detectLiveWithVoting(byte[] nv21, int width, int height, int rotation, SilentFaceBox box) {
        if (!ready) {
            return 0f;
        }
        recent.addLast(detectLive(nv21, width, height, rotation, box));
        while (recent.size() > VOTES) {
            recent.removeFirst();
        }
        float total = 0f;
        for (float score : recent) {
            total += score;
        }
        return total / recent.size();
    }

    /** Forgets the scores kept for voting. */
    public synchronized void resetVoting() {
        recent.clear();
    }

    private static int luma(byte[] nv21, int width, int x, int y) {
        return nv21[y * width + x] & 0xFF;
    }

    private static double stdDev(double sum, double sumSq, int n) {
        double mean = sum / n;
        return Math.sqrt(Math.max(0.0, sumSq / n - mean * mean));
    }
}
