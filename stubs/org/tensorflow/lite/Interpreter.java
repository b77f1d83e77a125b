// Stand-in for the TensorFlow Lite Interpreter. It keeps the (decrypted) model bytes but does not
// run a network: run() turns a square RGB float image into a 192-float embedding by mean-pooling
// it over an 8x8 grid (8 * 8 * 3 = 192 values; the input is already centred on mid-grey) and
// L2-normalising the result.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class Interpreter {
    private static final int GRID = 8;
    private static final int EMBEDDING_SIZE = GRID * GRID * 3;

    private ByteBuffer model;

    /** Keeps a read-only view of the model bytes; they must not be empty. */
    public Interpreter(ByteBuffer model) {
        if (model == null || !model.hasRemaining()) {
            throw new IllegalArgumentException("model buffer is empty");
        }
        this.model = model.asReadOnlyBuffer();
    }

    /**
     * input: a ByteBuffer of side * side * 3 floats (R, G, B per pixel, row by row) in the
     * buffer's byte order, read from index 0. output: float[1][192], filled with the embedding.
     * A flat grey image has no variation and gives all zeros.
     */
    public void run(Object input, Object output) {
        if (model == null) {
            throw new IllegalStateException("interpreter is closed");
        }
        if (!(input instanceof ByteBuffer in)) {
            throw new IllegalArgumentException("input must be a ByteBuffer");
        }
        if (!(output instanceof float[][] out) || out.length == 0 || out[0].length != EMBEDDING_SIZE) {
            throw new IllegalArgumentException("output must be float[1][" + EMBEDDING_SIZE + "]");
        }
        ByteBuffer bytes = in.duplicate().order(in.order());
        bytes.clear();
        FloatBuffer pixels = bytes.asFloatBuffer();
        int side = (int) Math.round(Math.sqrt(pixels.capacity() / 3.0));
        if (side < GRID || side * side * 3 != pixels.capacity()) {
            throw new IllegalArgumentException("input is not a square RGB image of at least 8x8");
        }

        float[] e = out[0];
        for (int gy = 0; gy < GRID; gy++) {
            int y0 = gy * side / GRID, y1 = (gy + 1) * side / GRID;
            for (int gx = 0; gx < GRID; gx++) {
                int x0 = gx * side / GRID, x1 = (gx + 1) * side / GRID;
                double r = 0, g = 0, b = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int p = (y * side + x) * 3;
                        r += pixels.get(p);
                        g += pixels.get(p + 1);
                        b += pixels.get(p + 2);
                    }
                }
                int n = (y1 - y0) * (x1 - x0);
                int cell = (gy * GRID + gx) * 3;
                e[cell] = (float) (r / n);
                e[cell + 1] = (float) (g / n);
                e[cell + 2] = (float) (b / n);
            }
        }

        double norm = 0;
        for (int i = 0; i < EMBEDDING_SIZE; i++) {
            norm += e[i] * e[i];
        }
        norm = Math.sqrt(norm);
        for (int i = 0; i < EMBEDDING_SIZE; i++) {
            e[i] = norm > 1e-9 ? (float) (e[i] / norm) : 0f;
        }
    }

    /** Drops the model; run() fails afterwards. */
    public void close() {
        model = null;
    }
}
