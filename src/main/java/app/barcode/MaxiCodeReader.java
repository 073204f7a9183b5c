package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

/**
 * This implementation can detect and decode a MaxiCode in an image.
 */
public final class MaxiCodeReader implements Reader {

  /**
   * Shared empty array; a decode from a pure image reports no result points.
   */
  private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return the decoded result of the MaxiCode
   * @throws NotFoundException if a MaxiCode cannot be found
   * @throws FormatException if a MaxiCode cannot be decoded
   * @throws ChecksumException if error correction fails
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws ChecksumException, FormatException, NotFoundException {

    // Throws NotFoundException when the image has no set pixel at all.
    BitMatrix bits = sampleBits(image.getBlackMatrix());
    DecoderResult decoderResult = decoder.decode(bits, hints);
    Result result = new Result(decoderResult.getText(), 
                              decoderResult.getRawBytes(),
                              EMPTY_POINTS,
                              BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    // The error correction level is attached as metadata only when the decoder reports one.
    if(ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   */
  private static BitMatrix sampleBits(BitMatrix image) throws NotFoundException {
    // We need to sample 30 x 33. Sample it with the assumption that the input is
    // mostly not rotated by more than a few degrees.

    int[] enclosingRectangle = image.getEnclosingRectangle();
    // getEnclosingRectangle() gives null when no pixel is set, which means no code was found.
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // BitMatrix takes width first: 30 columns by 33 rows, with x as the column and y as the row.
    BitMatrix bits = new BitMatrix(30, 33);

    for (int y = 0; y < 33; y++) {
      // Samples the middle of each of 33 row bands, clamped to the last row. For example, with
      // height 330 and top 0, row y = 0 samples at 165 / 33 = 5 and y = 32 samples at 10725 / 33 =
      // 325.
      int iy = Math.min(top + (y * height + height / 2) / 33, top + height - 1);

      // With width 300 and left 0, x = 0 samples 150 / 30 = 5 on even rows and 300 / 30 = 10 on
      // odd rows. The min() keeps the last odd column inside the rectangle.
      for (int x = 0; x < 30; x++) {
        // odd rows are shifted by half a module
        int ix = Math.min(left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30,
            left + width - 1);

        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    
    return bits;
  }

  @Override
  public Result decode(BinaryBitmap image)
      throws ChecksumException, FormatException, NotFoundException {
    // Delegates with null hints.
    return decode(image, null);
  }

  @Override
  public void reset() {
    // do nothing
  }

}
