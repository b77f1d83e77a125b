// Stand-in for the native FaceAI model helper. It only hashes strings with SHA-256:
// loadAIModel gives the lowercase hex digest of its input, releaseAIModel the first half of that
// digest (as long as half its input), and checkModel only tests that a string is non-empty.
// Nothing is decoded and no licence is checked or unlocked.
package com.ndk.face;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FaceAIModelInterface {

    private FaceAIModelInterface() {
    }

    /**
     * SHA-256 of the UTF-8 bytes of s as 64 lowercase hex chars. A null input (Kotlin callers
     * may pass a nullable signature) is hashed as "", so callers always get a non-null string.
     */
    public static String loadAIModel(String s) {
        return sha256Hex(s == null ? "" : s);
    }

    /**
     * The first s.length() / 2 chars of sha256Hex(s), e.g. 32 chars for a 64-char input and 16
     * for a 32-char input (an AES-256 key and a 16-byte IV as UTF-8 text); null for null.
     */
    public static String releaseAIModel(String s) {
        if (s == null) {
            return null;
        }
        return sha256Hex(s).substring(0, Math.min(64, s.length() / 2));
    }

    /** Whether s is a non-empty string. Has no side effects. */
    public static boolean checkModel(String s) {
        return s != null && !s.isEmpty();
    }

    private static String sha256Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
