package com.google.h.e;

import com.google.h.b.b_2;
import com.google.h.c_2;
import com.google.h.e.a.d;
import com.google.h.e.a.e;
import com.google.h.g;
import com.google.h.h;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Encodes only the PDF_417 format and turns the encoder's byte matrix into a b_2 with a margin.
 */
public final class a_2 implements g {

    private static b_2 a(e encoder, String msg, int ecl, int width, int height, int margin) throws h {
        encoder.a(msg, ecl);
        byte[][] originalMatrix = encoder.a().a(1, 4);

        // Check if the barcode needs to be rotated
        boolean rotated = false;
        // The XOR is true only when the requested box and the matrix point different ways, such as
        // a box taller than wide with a matrix wider than tall. In that case the matrix is turned
        // a quarter turn.
        if (height > width ^ originalMatrix[0].length < originalMatrix.length) {
            originalMatrix = a(originalMatrix);
            rotated = true;
        }

        // Integer division, and the smaller factor wins so the image fits both ways. For a 400x200
        // box and a 100x60 matrix, 4 and 3 give a scale of 3.
        int scaleW = (int) (width / originalMatrix[0].length);
        int scaleH = (int) (height / originalMatrix.length);
        int scale = (scaleW < scaleH) ? scaleW : scaleH;
        if (scale > 1) {
            // A fresh matrix is built at the chosen scale, keeping the 1:4 ratio of the first
            // call. It starts unrotated, so it must be turned again.
            byte[][] scaledMatrix = encoder.a().a(scale, scale << 2);
            if (rotated)
                scaledMatrix = a(scaledMatrix);
            return a(scaledMatrix, margin);
        }

        // At a scale of 0 or 1 the unscaled matrix is used, which can be larger than the requested
        // size.
        return a(originalMatrix, margin);

    }

    /**
     * Output is the matrix plus margin on every side. Matrix row 0 lands just above the bottom
     * margin, so rows come out flipped vertically. Only cells equal to 1 are set.
     */
    private static b_2 a(byte[][] matrix, int margin) {
        int width = matrix[0].length + 2 * margin;
        int height = matrix.length + 2 * margin;
        b_2 output = new b_2(width, height);

        output.a();
        for (int i = 0, y = output.c() - margin - 1; i < matrix.length; i++, y--) {
            for (int j = 0; j < matrix[0].length; j++) {
                if (matrix[i][j] == 1) {
                    output.b(j + margin, y);
                }
            }
        }

        return output;
    }

    /**
     * Turns a quarter turn clockwise, so a 2x3 input gives a 3x2 result. Needs at least one row.
     */
    private static byte[][] a(byte[][] original) {
        int rowMax = original.length - 1;
        byte[][] result = new byte[original[0].length][original.length];
        for (int i = 0; i < original.length; i++)
            for (int j = 0; j < original[0].length; j++)
                result[j][rowMax - i] = original[i][j];

        return result;
    }

    @Override
    public b_2 a(String contents, com.google.h.a_2 format,
                           int width, int height, Map<c_2, ?> hints) throws h {
        if (format != com.google.h.a_2.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        e encoder = new e();
        // Defaults, used unless hints override them.
        int margin = 30;
        int errorCorrection = 2;
        // Hint values are read through toString, so a key mapped to null throws
        // NullPointerException. Bad numbers, unknown compaction names and unknown charset names
        // throw as well.
        if (hints != null) {
            if (hints.containsKey(c_2.PDF417_COMPACT)) {
                encoder.a(
                        Boolean.valueOf(hints.get(c_2.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(c_2.PDF417_COMPACTION)) {
                encoder.a(
                        com.google.h.e.a.c_2.valueOf(hints.get(c_2.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(c_2.PDF417_DIMENSIONS)) {
                d dimensions = (d) hints.get(
                        c_2.PDF417_DIMENSIONS);
                encoder.a(
                        dimensions.b(),
                        dimensions.a(),
                        dimensions.d(),
                        dimensions.c());
            }
            if (hints.containsKey(c_2.MARGIN)) {
                margin = Integer.parseInt(hints.get(
                        c_2.MARGIN).toString());
            }
            if (hints.containsKey(c_2.ERROR_CORRECTION)) {
                errorCorrection = Integer.parseInt(hints.get(
                        c_2.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(c_2.CHARACTER_SET)) {
                encoder.a(
                        Charset.forName(hints.get(
                                c_2.CHARACTER_SET).toString()));
            }
        }
        return a(encoder, contents, errorCorrection, width, height, margin);
    }
}
