package datamatrix.encoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.util.Map;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

/**
 * This object renders a Data Matrix code as a BitMatrix.
 */
public final class DataMatrixBitMatrixWriter implements Writer {

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  /**
   * Encode Data Matrix BitMatrix from contents.
   */
  @Override
  public BitMatrix encode(String contents, BarcodeFormat format,
                                   int width, int height, Map<EncodeHintType, ?> hints) {

    // An empty string is rejected before any encoding work starts.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    // This writer produces only Data Matrix symbols; any other format is refused.
    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException(
          "Can only encode DATA_MATRIX, but got " + format);
    }

    // Zero is allowed and means "use the nominal symbol size"; scaleBitMatrix never shrinks below
    // that size.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException(
          "Requested dimensions can't be negative: " + width + 'x' + height);
    }

    // Try to get force shape & min / max size
    SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
    // Hints are optional; without them the shape stays FORCE_NONE.
    if (hints != null) {
      SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }

      // Min / max size hints are read but not used
      Dimension minSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
      Dimension maxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
    }

    //1. step: Data encodation
    String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, null, null);

    // Picks the symbol size from the encoded codeword count and the shape; the result drives every
    // later step.
    SymbolInfo symbolInfo =
        SymbolInfo.lookup(encoded.length(), shape, null, null, true);

    //2. step: ECC generation
    String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);

    //3. step: Module placement in Matrix
    DefaultPlacement placement =
        new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
    // Must run before buildBitMatrix, which reads the placed bits through getBit.
    placement.place();

    //4. step: low-level encoding
    return buildBitMatrix(placement, symbolInfo, width, height);
  }

  /**
   * Builds a {@link BitMatrix} from the {@link DefaultPlacement}.
   */
  private static BitMatrix buildBitMatrix(DefaultPlacement placement,
                                                      SymbolInfo symbolInfo,
                                                      int width,
                                                      int height ) {
    // Data dimensions exclude the finder and timing edges; the full symbol size also includes
    // them.
    int symbolWidth = symbolInfo.getSymbolDataWidth();
    int symbolHeight = symbolInfo.getSymbolDataHeight();
    ByteMatrix matrix =
        new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

    // Output row cursor, which runs ahead of y because edge rows are inserted between data rows.
    int matrixY = 0;

    for (int y = 0; y < symbolHeight; y++) {
      // Fill the top edge with alternate 0 / 1
      int matrixX;
      // The first data row of each region is preceded by an alternating timing row spanning the
      // full symbol width.
      if ((y % symbolInfo.matrixHeight) == 0) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix.set(matrixX, matrixY, (x % 2) == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      // Each region of matrixWidth data columns becomes matrixWidth + 2 output columns: a solid
      // left edge, the data, and an alternating right edge.
      for (int x = 0; x < symbolWidth; x++) {
        // Fill the left edge with full 1
        if ((x % symbolInfo.matrixWidth) == 0) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrix.set(matrixX, matrixY, placement.getBit(x, y));
        matrixX++;
        // Fill the right edge with alternate 0 / 1
        if ((x % symbolInfo.matrixWidth) == (symbolInfo.matrixWidth - 1)) {
          // The right edge alternates by data row, starting with a set module on row 0 of the
          // data.
          matrix.set(matrixX, matrixY, (y % 2) == 0);
          matrixX++;
        }
      }
      matrixY++;
      // Fill the bottom edge with full 1
      if ((y % symbolInfo.matrixHeight) == (symbolInfo.matrixHeight - 1)) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }

    //Convert byte array to bit matrix
    return scaleBitMatrix(matrix, width, height);
  }

  /**
   * Takes a {@link ByteMatrix} and a width / height input. The matrix is scaled
   * by a whole multiple and centered to fit the requested width / height (any
   * dimension smaller than the nominal matrix size is ignored).
   *
   * @param matrix
   *          source Data Matrix byte matrix to attempt to scale.
   * @param width
   *          requested scale width.
   * @param height
   *          requested scale height.
   * @return scaled bit matrix.
   */
  private static BitMatrix scaleBitMatrix(ByteMatrix matrix,
                                                      int width,
                                                      int height) {
    // Example: a 22x22 matrix requested at 100x60 gives multiple min(4, 2) = 2, leftPadding (100 -
    // 44) / 2 = 28 and topPadding (60 - 44) / 2 = 8.
    int matrixWidth = matrix.getWidth();
    int matrixHeight = matrix.getHeight();

    int outputWidth = Math.max(width, matrixWidth);
    int outputHeight = Math.max(height, matrixHeight);

    int multiple = Math.min(outputWidth / matrixWidth,
                            outputHeight / matrixHeight);

    // Any leftover space is split evenly, which centres the symbol; an odd remainder leaves the
    // extra pixel on the right or bottom.
    int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
    int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

    BitMatrix output;

    // remove padding if requested width and height are too small
    if ( height < matrixHeight || width < matrixWidth ) {
      leftPadding = 0;
      topPadding = 0;
      output = new BitMatrix( matrixWidth, matrixHeight );
    } else {
      output = new BitMatrix( width, height );
    }

    output.clear();
    for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the bytematrix
      for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
        // Only set modules are drawn; every other module stays cleared as background.
        if (matrix.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

}
