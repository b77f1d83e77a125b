// Stand-in for libyuv's FourCC codes: each constant packs four ASCII letters little-endian,
// i.e. a | b << 8 | c << 16 | d << 24, the same integer libyuv uses for that format.
package com.face.libyuv;

public final class FourCC {
    /** Y plane, then interleaved V,U at half resolution. */
    public static final int FOURCC_NV21 = 'N' | 'V' << 8 | '2' << 16 | '1' << 24;
    /** Packed 32-bit pixels with bytes R, G, B, A in memory order. */
    public static final int FOURCC_ABGR = 'A' | 'B' << 8 | 'G' << 16 | 'R' << 24;

    private FourCC() {
    }
}
