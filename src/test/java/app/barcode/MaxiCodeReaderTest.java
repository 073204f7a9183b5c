/*
 * Tests MaxiCodeReader on a 120x120 image rendered through zxing's binarizer. The image is all
 * white, with an optional black-and-white checkerboard, and each test checks which exception
 * decode ends with.
 */
package app.barcode;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

public class MaxiCodeReaderTest {

    private static BinaryBitmap image(boolean withSymbol) {
        int size = 120;
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        if (withSymbol) {
            // a checkerboard over the middle: a symbol area that is no valid MaxiCode
            for (int y = 20; y < 100; y++) {
                for (int x = 20; x < 100; x++) {
                    // Squares are 4 pixels wide: at x=20, y=20 the sum is 5+5=10, which is even,
                    // so that square is black.
                    if (((x / 4) + (y / 4)) % 2 == 0) {
                        pixels[y * size + x] = 0xFF000000;
                    }
                }
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
    }

    @Test
    public void anEmptyImageHasNoCode() {
        // A plain white image must fail with NotFoundException, before anything reaches the
        // decoder.
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader().decode(image(false)));
    }

    @Test
    public void aSymbolAreaIsSampledIntoTheDecoder() {
        Exception e = assertThrows(Exception.class, () -> new MaxiCodeReader().decode(image(true)));
        // the sampled bits reach zxing's MaxiCode decoder, which rejects them
        assertTrue(e instanceof ChecksumException || e instanceof FormatException);
    }
}
