/*
 * ZXing Writer for PDF417. encode reads optional hints into a PDF417 encoder and picks a margin
 * (default 30) and an error correction level (default 2). bitMatrixFromEncoder then generates the
 * symbol and rotates it when the requested box's orientation differs. It picks the largest whole
 * scale that fits (at least 1) and copies the modules into a BitMatrix with a blank margin on
 * every side.
 */
package p7;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;



public final class PDF417Writer implements Writer {

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {

        if (format != BarcodeFormat.PDF_417){
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }

        PDF417 encoder = new PDF417();
        int errorCorrection = 2;
        int margin = 30;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                // Hint values are read through toString, so a Boolean or a string such as "true"
                // both work; the compaction name must match a Compaction constant exactly.
                encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                // a dimensions hint always ends in an exception here
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }

            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // Parsed through toString, so 10 and "10" both work; a non-numeric value throws
                // NumberFormatException.
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }

            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrection = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }

            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }


        return bitMatrixFromEncoder(encoder, contents, errorCorrection, width, height, margin);
    }


    private static BitMatrix bitMatrixFromEncoder(PDF417 encoder, String content, int errorCorrection, int width, int height, int margin) throws WriterException {

        encoder.generateBarcodeLogic(content, errorCorrection);

        // Scale 1 across and 4 down makes each row four pixels tall. This matrix only measures the
        // symbol and serves as the fallback when no larger scale fits.
        byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 1 * 4);
        boolean rotated = false;
        // Rotates when box and symbol disagree in orientation. For example, width 100 and height
        // 400 with a symbol of 200 columns by 60 rows rotates the symbol to 60 by 200.
        if ((height > width) != (originalScale[0].length < originalScale.length)) {
            originalScale = rotateArray(originalScale);
            rotated = true;
        }

        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;
        // Integer division. Width 400 and height 100 with a 100 by 20 symbol gives scaleX 4 and
        // scaleY 5, so scale is 4 and the output is 400 by 80. A scale of 0 or 1 keeps the 1:4
        // matrix even if it overflows the box.
        int scale = scaleX < scaleY ? scaleX : scaleY;
        if (scale > 1) {
            // Regenerated at the chosen scale, keeping the 1:4 module-to-row ratio. The encoder
            // output is unrotated, so it is rotated again to match.
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale * 4);
            if (rotated) {
                scaledMatrix = rotateArray(scaledMatrix);
            }
            return bitMatrixFromBitArray(scaledMatrix, margin);
        }

        return bitMatrixFromBitArray(originalScale, margin);

    }

    /**
     * Rotates by 90 degrees: input row y becomes output column rows-1-y. In a 2 by 3 input,
     * element [0][2] lands at [2][1].
     */
    private static byte[][] rotateArray(byte[][] matrix) {
        byte[][] newMatrix = new byte[matrix[0].length][matrix.length];
        for (int y = 0; y < matrix.length; y++) {
            int yOut = (matrix.length - y - 1);
            for (int x = 0; x < matrix[0].length; x++) {
                newMatrix[x][yOut] = matrix[y][x];
            }
        }
        return newMatrix;
    }

    private static BitMatrix bitMatrixFromBitArray(byte[][] matrix, int margin) {
        // Adds the margin on each side, so 400 by 80 with margin 30 becomes 460 by 140.
        BitMatrix scaleMatrix = new BitMatrix(matrix[0].length + 2 * margin, matrix.length + 2 * margin);
        scaleMatrix.clear();
        int maxHeight = scaleMatrix.getHeight() - margin - 1;
        for (int y = 0; y < matrix.length; y++) {
            // Rows are written bottom-up, flipping the image vertically. In that 140-high example,
            // row 0 lands at y 109 and row 79 at y 30.
            int outputY = maxHeight - y;
            byte[] bytes = matrix[y];
            for (int x = 0; x < matrix[0].length; x++) {
                if (bytes[x] == 1) {
                    scaleMatrix.set(x + margin, outputY);
                }
            }
        }
        return scaleMatrix;
    }
}
