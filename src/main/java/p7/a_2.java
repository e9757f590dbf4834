package p7;

import h7.c_2;
import h7.g_2;

import java.nio.charset.Charset;
import java.util.Map;

import k7.b_2;

import q7.d_2;

public final class a_2 implements g_2 {

    @Override
    public b_2 a(String contents, h7.a_2 format, int width, int height, Map hints) {

        // Only PDF_417 is accepted; any other format fails before any hint is read.
        if (format != h7.a_2.PDF_417){
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }

        d_2 encoder = new d_2();
        // Defaults used when no hints are given or a hint is missing: error correction level 2 and
        // a 30-module margin.
        int errorCorrection = 2;
        int margin = 30;
        if (hints != null) {
            if (hints.containsKey(c_2.PDF417_COMPACT)) {
                encoder.h(Boolean.valueOf(hints.get(c_2.PDF417_COMPACT).toString()));
            }

            if (hints.containsKey(c_2.PDF417_COMPACTION)) {
                encoder.i(q7.c_2.valueOf(hints.get(c_2.PDF417_COMPACTION).toString()));
            }

            if (hints.containsKey(c_2.PDF417_DIMENSIONS)) {
                // a dimensions hint always ends in an exception here
                android.support.v4.media.session.b_2.a(hints.get(c_2.PDF417_DIMENSIONS));
                throw null;
            }

            if (hints.containsKey(c_2.MARGIN)) {
                // parseInt throws NumberFormatException when the hint's text is not an integer.
                margin = Integer.parseInt(hints.get(c_2.MARGIN).toString());
            }

            if (hints.containsKey(c_2.ERROR_CORRECTION)) {
                errorCorrection = Integer.parseInt(hints.get(c_2.ERROR_CORRECTION).toString());
            }

            if (hints.containsKey(c_2.CHARACTER_SET)) {
                // Charset.forName throws for unknown or illegal charset names.
                encoder.j(Charset.forName(hints.get(c_2.CHARACTER_SET).toString()));
            }
        }


        return c(encoder, contents, errorCorrection, width, height, margin);
    }


    /**
     * Encodes the content, fits it to the requested box in whole-number scale steps, and adds the
     * margin.
     */
    private static b_2 c(d_2 encoder, String content, int errorCorrection, int width, int height, int margin) {

        encoder.e(content, errorCorrection);

        // Renders at 1 unit wide and 4 units tall per module, so each row is four times taller
        // than a module is wide.
        byte[][] originalScale = encoder.f().b(1, 1 * 4);
        boolean rotated = false;
        // Rotates when the requested box and the barcode disagree on which side is longer. For
        // example, a 300x100 request with a barcode taller than it is wide is turned on its side.
        if ((height > width) != (originalScale[0].length < originalScale.length)) {
            originalScale = d(originalScale);
            rotated = true;
        }

        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;
        // The smaller factor keeps the whole barcode inside both dimensions. If the box is smaller
        // than the barcode, the factor is 0 and the unscaled matrix is used.
        int scale = scaleX < scaleY ? scaleX : scaleY;
        if (scale > 1) {
            // Rendering is repeated at the larger scale rather than enlarging the 1x4 matrix. The
            // result must be rotated again to match the orientation chosen above.
            byte[][] scaledMatrix = encoder.f().b(scale, scale * 4);
            if (rotated) {
                scaledMatrix = d(scaledMatrix);
            }
            return b(scaledMatrix, margin);
        }

        return b(originalScale, margin);

    }

    private static byte[][] d(byte[][] matrix) {
        // Turns the matrix 90 degrees: row y becomes column (rows - 1 - y). A 2x3 input gives a
        // 3x2 output.
        byte[][] newMatrix = new byte[matrix[0].length][matrix.length];
        for (int y = 0; y < matrix.length; y++) {
            int yOut = (matrix.length - y - 1);
            for (int x = 0; x < matrix[0].length; x++) {
                newMatrix[x][yOut] = matrix[y][x];
            }
        }
        return newMatrix;
    }

    private static b_2 b(byte[][] matrix, int margin) {
        // The margin is added on both sides, so each dimension grows by 2 * margin.
        b_2 scaleMatrix = new b_2(matrix[0].length + 2 * margin, matrix.length + 2 * margin);
        scaleMatrix.b();
        // Rows are written bottom-up: input row 0 lands on the last row above the bottom margin.
        int maxHeight = scaleMatrix.e() - margin - 1;
        for (int y = 0; y < matrix.length; y++) {
            int outputY = maxHeight - y;
            byte[] bytes = matrix[y];
            for (int x = 0; x < matrix[0].length; x++) {
                // Only cells equal to 1 set a bit; every other value stays unset after clearing.
                if (bytes[x] == 1) {
                    scaleMatrix.g(x + margin, outputY);
                }
            }
        }
        return scaleMatrix;
    }
}
