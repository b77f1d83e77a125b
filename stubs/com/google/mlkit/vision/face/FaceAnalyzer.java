// Stand-in for the ML Kit face-detection API (com.google.mlkit:face-detection is not available
// here); this class holds the pixel analysis that computes every result.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds drawn faces in upright ARGB pixels. A face is a connected area of skin colour; its eyes
 * and mouth are dark holes inside that area.
 * <ol>
 * <li>Skin: r > 95, g > 40, b > 20, r > g, r > b and r - min(g, b) > 15. Faces are looked for on a
 * grid whose longer side has about 160 samples, then each one is measured again in its own box at
 * full resolution (every second pixel for boxes wider than 400 px).</li>
 * <li>Dark feature pixel: not skin, not reachable from outside the face through non-skin pixels,
 * and luminance below half the face's mean skin luminance. Blobs are 8-connected.</li>
 * <li>Eyes: of the blob pairs lying side by side (horizontal distance at least 15% of the box
 * width, eye line at most 45 degrees from horizontal, both centres in the top 75% of the box), the
 * topmost pair. Mouth: the widest remaining blob whose centre is at least 15% of the box height
 * below the eye line (without eyes: in the lower half of the box).</li>
 * <li>Angles use a frame turned by the roll so that rolled faces keep their yaw and pitch.</li>
 * </ol>
 */
final class FaceAnalyzer {
    /** Degrees per box-size of feature offset: a quarter of the box gives 35 degrees. */
    private static final double DEGREES_PER_BOX = 140;
    /** Neutral offsets from the box centre, in box heights: eye line and mouth-corner line. */
    private static final double EYE_LINE = -0.10, MOUTH_LINE = 0.25;
    private static final int LIP_POINTS = 9, FACE_POINTS = 36;

    private FaceAnalyzer() {}

    static boolean isSkin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
    }

    static int luma(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }

    static List<Face> detect(int[] px, int w, int h, FaceDetectorOptions options) {
        int s = Math.max(1, (Math.max(w, h) + 159) / 160);
        int gw = (w + s - 1) / s, gh = (h + s - 1) / s;
        int[] lab = new int[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int c = px[Math.min(h - 1, gy * s + s / 2) * w + Math.min(w - 1, gx * s + s / 2)];
                lab[gy * gw + gx] = isSkin(c) ? -1 : 0;
            }
        }
        int[] queue = new int[gw * gh];
        int n = 0;
        for (int k = 0; k < lab.length; k++) {
            if (lab[k] == -1) fill(lab, gw, gh, k, -1, ++n, false, queue);
        }
        Blob[] comps = new Blob[n + 1];
        for (int k = 0; k < lab.length; k++) {
            if (lab[k] <= 0) continue;
            if (comps[lab[k]] == null) comps[lab[k]] = new Blob();
            comps[lab[k]].add(k % gw, k / gw, 0, 0);
        }
        List<Face> faces = new ArrayList<>();
        for (int id = 1; id <= n; id++) {
            Blob c = comps[id];
            int cw = c.i1 - c.i0 + 1, ch = c.j1 - c.j0 + 1;
            // Too small or too thin to be an oval face (an ellipse fills ~78% of its box).
            if (cw < 4 || ch < 4 || c.n < 0.4 * cw * ch) continue;
            Face face = measure(px, w, h, lab, gw, gh, s, id,
                    Math.max(0, (c.i0 - 1) * s), Math.max(0, (c.j0 - 1) * s),
                    Math.min(w, (c.i1 + 2) * s), Math.min(h, (c.j1 + 2) * s), options);
            if (face != null) faces.add(face);
        }
        return faces;
    }

    /** Measures grid component id inside the pixel region [x0, x1) x [y0, y1). */
    private static Face measure(int[] px, int w, int h, int[] lab, int gw, int gh, int s, int id,
                                int x0, int y0, int x1, int y1, FaceDetectorOptions options) {
        int fs = 1 + (x1 - x0) / 400;
        int rw = (x1 - x0 + fs - 1) / fs, rh = (y1 - y0 + fs - 1) / fs;
        int[] col = new int[rw * rh], cls = new int[rw * rh]; // cls: 0 non-skin, 1 skin, 2 outside
        Blob skin = new Blob();
        long lumSum = 0;
        for (int j = 0; j < rh; j++) {
            for (int i = 0; i < rw; i++) {
                int x = Math.min(w - 1, x0 + i * fs + fs / 2), y = Math.min(h - 1, y0 + j * fs + fs / 2);
                int c = px[y * w + x], k = j * rw + i;
                col[k] = c;
                if (isSkin(c) && near(lab, gw, gh, x / s, y / s, id)) {
                    cls[k] = 1;
                    skin.add(i, j, 0, 0);
                    lumSum += luma(c);
                }
            }
        }
        if (skin.n == 0) return null;
        Rect box = new Rect(x0 + skin.i0 * fs, y0 + skin.j0 * fs,
                Math.min(w, x0 + (skin.i1 + 1) * fs), Math.min(h, y0 + (skin.j1 + 1) * fs));
        if (box.width() < options.getMinFaceSize() * w) return null;
        double bw = box.width(), bh = box.height(), cx = box.exactCenterX(), cy = box.exactCenterY();

        // Non-skin reachable from the region border is background; what is left are holes.
        int[] queue = new int[rw * rh];
        for (int k = 0; k < cls.length; k++) {
            int i = k % rw, j = k / rw;
            if (cls[k] == 0 && (i == 0 || j == 0 || i == rw - 1 || j == rh - 1)) {
                fill(cls, rw, rh, k, 0, 2, false, queue);
            }
        }
        double dark = 0.5 * lumSum / skin.n;
        List<Blob> blobs = new ArrayList<>();
        for (int k = 0; k < cls.length; k++) {
            if (cls[k] == 0 && luma(col[k]) < dark) cls[k] = -1;
        }
        for (int k = 0; k < cls.length; k++) {
            if (cls[k] != -1) continue;
            Blob b = new Blob();
            b.id = 3 + blobs.size();
            fill(cls, rw, rh, k, -1, b.id, true, queue);
            blobs.add(b);
        }
        for (int k = 0; k < cls.length; k++) {
            if (cls[k] >= 3) {
                int i = k % rw, j = k / rw;
                blobs.get(cls[k] - 3).add(i, j, x0 + (i + 0.5) * fs, y0 + (j + 0.5) * fs);
            }
        }
        double minArea = Math.max(3, 0.0003 * bw * bh / (fs * fs));
        blobs.removeIf(b -> b.n < minArea);

        // Eyes: the topmost side-by-side pair.
        Blob le = null, re = null;
        for (Blob a : blobs) {
            for (Blob b : blobs) {
                double dx = b.cx() - a.cx(), dy = b.cy() - a.cy();
                if (dx < 0.15 * bw || Math.abs(dy) > dx) continue;
                if (Math.max(a.cy(), b.cy()) > box.top + 0.75 * bh) continue;
                if (le == null || a.cy() + b.cy() < le.cy() + re.cy()) {
                    le = a;
                    re = b;
                }
            }
        }
        PointF eyeMid = le == null ? null : mid(le.centre(), re.centre());
        double mouthTop = eyeMid != null ? eyeMid.y + 0.15 * bh : box.top + 0.5 * bh;
        Blob mouth = null;
        for (Blob b : blobs) {
            if (b == le || b == re || b.cy() < mouthTop) continue;
            int bwid = b.i1 - b.i0, mwid = mouth == null ? -1 : mouth.i1 - mouth.i0;
            if (bwid > mwid || bwid == mwid && b.n > mouth.n) mouth = b;
        }
        PointF ml = null, mr = null, mouthMid = null;
        if (mouth != null) {
            int[] l = span(cls, rw, mouth, mouth.i0), r = span(cls, rw, mouth, mouth.i1);
            ml = new PointF(x0 + mouth.i0 * fs, (float) (y0 + (l[0] + l[1] + 1) * fs / 2.0));
            mr = new PointF(Math.min(w, x0 + (mouth.i1 + 1) * fs), (float) (y0 + (r[0] + r[1] + 1) * fs / 2.0));
            mouthMid = mid(ml, mr);
        }

        Face face = new Face(box);
        // Roll from the eye line (else the mouth corners); u runs along it, v = (-uy, ux) points down.
        double roll = le != null ? Math.atan2(re.cy() - le.cy(), re.cx() - le.cx())
                : mouth != null ? Math.atan2(mr.y - ml.y, mr.x - ml.x) : 0;
        double ux = Math.cos(roll), uy = Math.sin(roll);
        face.eulerZ = (float) Math.toDegrees(roll);
        double along = 0;
        int count = 0;
        for (PointF p : new PointF[] {eyeMid, mouthMid}) {
            if (p == null) continue;
            along += (p.x - cx) * ux + (p.y - cy) * uy;
            count++;
        }
        face.eulerY = count == 0 ? 0 : (float) (along / count / bw * DEGREES_PER_BOX);
        if (eyeMid != null || mouthMid != null) {
            PointF p = eyeMid != null ? eyeMid : mouthMid;
            double down = ((p.x - cx) * -uy + (p.y - cy) * ux) / bh;
            face.eulerX = (float) (((eyeMid != null ? EYE_LINE : MOUTH_LINE) - down) * DEGREES_PER_BOX);
        }

        if (options.getLandmarkMode() == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            // Left and right are the subject's: its left eye and mouth corner lie on the image's right.
            if (le != null) {
                face.landmarks.put(FaceLandmark.LEFT_EYE, new FaceLandmark(FaceLandmark.LEFT_EYE, re.centre()));
                face.landmarks.put(FaceLandmark.RIGHT_EYE, new FaceLandmark(FaceLandmark.RIGHT_EYE, le.centre()));
            }
            if (mouth != null) {
                face.landmarks.put(FaceLandmark.MOUTH_LEFT, new FaceLandmark(FaceLandmark.MOUTH_LEFT, mr));
                face.landmarks.put(FaceLandmark.MOUTH_RIGHT, new FaceLandmark(FaceLandmark.MOUTH_RIGHT, ml));
            }
            if (le != null && mouth != null) {
                // Halfway from the eye line to the mouth corners, as in the 5-point alignment template.
                PointF nose = mid(eyeMid, mouthMid);
                face.landmarks.put(FaceLandmark.NOSE_BASE, new FaceLandmark(FaceLandmark.NOSE_BASE, nose));
            }
        }
        if (options.getClassificationMode() == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
            if (le != null) {
                face.leftEyeOpenProbability = clamp((re.roundness(fs) - 0.2) / 0.5);
                face.rightEyeOpenProbability = clamp((le.roundness(fs) - 0.2) / 0.5);
            }
            if (mouth != null) {
                // Smile: a wide mouth (over 40% of the face width, certain at 55%) or corners raised
                // above the mouth's centroid (certain at 8% of the mouth width).
                double width = Math.hypot(mr.x - ml.x, mr.y - ml.y);
                double lift = ((mouth.cx() - mouthMid.x) * -uy + (mouth.cy() - mouthMid.y) * ux) / width;
                face.smilingProbability = clamp(Math.max((width / bw - 0.40) / 0.15, lift / 0.08));
            }
        }
        if (options.getContourMode() == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            face.contours.add(new FaceContour(FaceContour.FACE, outline(cls, rw, rh, x0, y0, fs, box)));
            if (mouth != null) addLips(face, cls, rw, mouth, x0, y0, fs, Math.max(4, bh / 48));
        }
        return face;
    }

    /** Lip contours from the dark mouth gap, sampled left to right at LIP_POINTS columns. */
    private static void addLips(Face face, int[] cls, int rw, Blob mouth, int x0, int y0, int fs, double seam) {
        List<PointF> upper = new ArrayList<>(), lower = new ArrayList<>();
        for (int p = 0; p < LIP_POINTS; p++) {
            int i = mouth.i0 + (int) Math.round(p * (mouth.i1 - mouth.i0) / (LIP_POINTS - 1.0));
            int[] sp = span(cls, rw, mouth, i);
            float x = x0 + (i + 0.5f) * fs, top = y0 + sp[0] * fs, bottom = y0 + (sp[1] + 1) * fs;
            if (bottom - top <= seam) top = bottom = (top + bottom) / 2; // a thin line: closed lips
            upper.add(new PointF(x, top));
            lower.add(new PointF(x, bottom));
        }
        face.contours.add(new FaceContour(FaceContour.UPPER_LIP_BOTTOM, upper));
        face.contours.add(new FaceContour(FaceContour.LOWER_LIP_TOP, lower));
    }

    /** FACE_POINTS outline points clockwise from the top: the last skin cell on rays from the centre. */
    private static List<PointF> outline(int[] cls, int rw, int rh, int x0, int y0, int fs, Rect box) {
        List<PointF> points = new ArrayList<>();
        double ci = (box.exactCenterX() - x0) / fs, cj = (box.exactCenterY() - y0) / fs;
        for (int p = 0; p < FACE_POINTS; p++) {
            double a = Math.toRadians(-90 + 360.0 * p / FACE_POINTS);
            double last = 0;
            for (double r = 0; ; r += 1) {
                int i = (int) (ci + r * Math.cos(a)), j = (int) (cj + r * Math.sin(a));
                if (i < 0 || j < 0 || i >= rw || j >= rh) break;
                if (cls[j * rw + i] == 1) last = r;
            }
            points.add(new PointF((float) (x0 + (ci + last * Math.cos(a)) * fs),
                    (float) (y0 + (cj + last * Math.sin(a)) * fs)));
        }
        return points;
    }

    /** First and last row of the blob's cells in region column i. */
    private static int[] span(int[] cls, int rw, Blob b, int i) {
        int lo = -1, hi = -1;
        for (int j = b.j0; j <= b.j1; j++) {
            if (cls[j * rw + i] == b.id) {
                if (lo < 0) lo = j;
                hi = j;
            }
        }
        return new int[] {lo, hi};
    }

    /** Whether grid cell (gx, gy) or one of its 8 neighbours belongs to component id. */
    private static boolean near(int[] lab, int gw, int gh, int gx, int gy, int id) {
        for (int y = Math.max(0, gy - 1); y <= Math.min(gh - 1, gy + 1); y++) {
            for (int x = Math.max(0, gx - 1); x <= Math.min(gw - 1, gx + 1); x++) {
                if (lab[y * gw + x] == id) return true;
            }
        }
        return false;
    }

    /** Flood fill: the 4- or 8-connected cells equal to from, starting at start, become to. */
    private static void fill(int[] g, int gw, int gh, int start, int from, int to, boolean eight, int[] q) {
        int head = 0, tail = 0;
        g[start] = to;
        q[tail++] = start;
        while (head < tail) {
            int p = q[head++], x = p % gw, y = p / gw;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, ny = y + dy;
                    if ((dx == 0 && dy == 0) || (!eight && dx != 0 && dy != 0)) continue;
                    if (nx < 0 || ny < 0 || nx >= gw || ny >= gh || g[ny * gw + nx] != from) continue;
                    g[ny * gw + nx] = to;
                    q[tail++] = ny * gw + nx;
                }
            }
        }
    }

    private static PointF mid(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    private static Float clamp(double v) {
        return (float) Math.max(0, Math.min(1, v));
    }

    /** Cell bounds plus first and second moments of pixel positions. */
    private static final class Blob {
        int id, n, i0 = Integer.MAX_VALUE, j0 = Integer.MAX_VALUE, i1 = -1, j1 = -1;
        double sx, sy, sxx, syy, sxy;

        void add(int i, int j, double x, double y) {
            n++;
            i0 = Math.min(i0, i);
            j0 = Math.min(j0, j);
            i1 = Math.max(i1, i);
            j1 = Math.max(j1, j);
            sx += x;
            sy += y;
            sxx += x * x;
            syy += y * y;
            sxy += x * y;
        }

        double cx() { return sx / n; }
        double cy() { return sy / n; }
        PointF centre() { return new PointF((float) cx(), (float) cy()); }

        /** Minor over major axis of the blob's moment ellipse: 1 for a disc, ~0 for a thin line. */
        double roundness(int fs) {
            double cell = fs * fs / 12.0; // the spread of a single sampled cell
            double vx = sxx / n - cx() * cx() + cell, vy = syy / n - cy() * cy() + cell;
            double cov = sxy / n - cx() * cy();
            double half = (vx + vy) / 2, d = Math.sqrt((vx - vy) * (vx - vy) / 4 + cov * cov);
            return Math.sqrt(Math.max(0, half - d) / (half + d));
        }
    }
}
