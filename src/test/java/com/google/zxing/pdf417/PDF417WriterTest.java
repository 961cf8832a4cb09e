/*
 * Checks that PDF417Writer turns a short text into a PDF417 bit matrix, that a zero MARGIN hint
 * gives the same symbol with its border cut away, and that a request for any other format is
 * refused.
 */
package com.google.zxing.pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class PDF417WriterTest {

    @Test
    public void encodesTextAsPdf417HonouringHintsAndRefusingOtherFormats() throws Exception {
        PDF417Writer writer = new PDF417Writer();
        BitMatrix plain = writer.encode("Field force 42", BarcodeFormat.PDF_417, 0, 0);

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, 2);
        BitMatrix noMargin = writer.encode("Field force 42", BarcodeFormat.PDF_417, 0, 0, hints);

        // The default margin of 30 is on every side; the hint takes it away.
        assertEquals(plain.getWidth() - 60, noMargin.getWidth());
        assertEquals(plain.getHeight() - 60, noMargin.getHeight());
        // The symbol is the same one: a set bit inside the margin moves by the margin.
        for (int y = 0; y < noMargin.getHeight(); y++) {
            for (int x = 0; x < noMargin.getWidth(); x++) {
                // Every module is offset by 30 on both axes, so noMargin's (0,0) must match
                // plain's (30,30), and so on across the whole smaller matrix.
                assertEquals(noMargin.get(x, y), plain.get(x + 30, y + 30));
            }
        }
        // A PDF417 start pattern begins with a bar, so the top-left module is set only if no blank
        // border is left.
        assertTrue(noMargin.get(0, 0));

        // QR_CODE is a different format, so the writer throws IllegalArgumentException even though
        // the size is valid.
        assertThrows(IllegalArgumentException.class,
                () -> writer.encode("Field force 42", BarcodeFormat.QR_CODE, 100, 100));
    }
}
