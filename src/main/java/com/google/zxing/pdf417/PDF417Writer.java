/*
 * Encodes text as a PDF417 symbol sized to a requested width and height. encode checks the format
 * and reads optional hints into the encoder and into local margin and error-correction values. It
 * then calls bitMatrixFromEncoder, which generates the symbol, rotates it when its orientation
 * differs from the request and picks an integer scale. bitMatrixFromBitArray finally copies the
 * byte matrix into a BitMatrix with a margin on every side.
 */
package com.google.zxing.pdf417;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Encodes only the PDF_417 format and turns the encoder's byte matrix into a BitMatrix with a margin.
 */
public final class PDF417Writer implements Writer {

    private static BitMatrix bitMatrixFromEncoder(PDF417 encoder, String msg, int ecl, int width, int height, int margin) throws WriterException {
        encoder.generateBarcodeLogic(msg, ecl);
        // Factors 1 and 4 keep the same one-to-four ratio as the scaled call below. This matrix
        // sets the orientation and scale, and it is the output when no larger scale fits.
        byte[][] originalMatrix = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);

        // Check if the barcode needs to be rotated
        boolean rotated = false;
        // True when exactly one side is portrait: the request (taller than wide) or the matrix
        // (fewer columns than rows). A 100x300 request with a 10-row, 60-column matrix gives true
        // XOR false, so it rotates. Equal width and height count as landscape.
        if (height > width ^ originalMatrix[0].length < originalMatrix.length) {
            originalMatrix = rotateArray(originalMatrix);
            rotated = true;
        }

        // Integer division against the possibly rotated size, keeping the smaller factor so both
        // sides fit: 400 over 100 columns gives 4, 300 over 120 rows gives 2, so scale is 2.
        int scaleW = width / originalMatrix[0].length;
        int scaleH = height / originalMatrix.length;
        int scale = (scaleW < scaleH) ? scaleW : scaleH;
        if (scale > 1) {
            // The encoder returns the unrotated form, so it is rotated again to keep the
            // orientation chosen above.
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
            if (rotated)
                scaledMatrix = rotateArray(scaledMatrix);
            return bitMatrixFromBitArray(scaledMatrix, margin);
        }

        // A scale of 0 or 1 lands here, so a request smaller than the symbol yields output larger
        // than requested.
        return bitMatrixFromBitArray(originalMatrix, margin);

    }

    private static BitMatrix bitMatrixFromBitArray(byte[][] matrix, int margin) {
        // The margin is added on both sides: 100 columns with margin 30 give width 160. matrix
        // needs at least one row.
        int width = matrix[0].length + 2 * margin;
        int height = matrix.length + 2 * margin;
        BitMatrix output = new BitMatrix(width, height);

        output.clear();
        // Rows are written bottom-up, flipping the image: with 3 rows and margin 30, height is 63,
        // row 0 lands at y 32 and row 2 at y 30.
        for (int i = 0, y = output.getHeight() - margin - 1; i < matrix.length; i++, y--) {
            for (int j = 0; j < matrix[0].length; j++) {
                if (matrix[i][j] == 1) {
                    output.set(j + margin, y);
                }
            }
        }

        return output;
    }

    private static byte[][] rotateArray(byte[][] original) {
        int rowMax = original.length - 1;
        // Quarter turn clockwise: cell (i, j) moves to (j, rowMax - i), so a 2x3 matrix becomes
        // 3x2.
        byte[][] result = new byte[original[0].length][original.length];
        for (int i = 0; i < original.length; i++)
            for (int j = 0; j < original[0].length; j++)
                result[j][rowMax - i] = original[i][j];

        return result;
    }

    @Override
    public BitMatrix encode(String contents, com.google.zxing.BarcodeFormat format,
                           int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, com.google.zxing.BarcodeFormat format,
                           int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        if (format != com.google.zxing.BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        PDF417 encoder = new PDF417();
        int margin = 30;
        int errorCorrection = 2;
        // Hints are read through toString, so text or typed values work. Boolean.valueOf gives
        // false for anything but "true". valueOf, parseInt and forName throw on unknown text.
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                encoder.setCompact(
                        Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction(
                        com.google.zxing.pdf417.encoder.Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                // This hint is cast, not parsed, so it must be a Dimensions.
                Dimensions dimensions = (Dimensions) hints.get(
                        EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(
                        dimensions.getMaxCols(),
                        dimensions.getMinCols(),
                        dimensions.getMaxRows(),
                        dimensions.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = Integer.parseInt(hints.get(
                        EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrection = Integer.parseInt(hints.get(
                        EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(
                        Charset.forName(hints.get(
                                EncodeHintType.CHARACTER_SET).toString()));
            }
        }
        return bitMatrixFromEncoder(encoder, contents, errorCorrection, width, height, margin);
    }
}
