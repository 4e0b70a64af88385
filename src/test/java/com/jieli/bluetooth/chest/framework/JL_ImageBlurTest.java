/*
 * Checks JL_ImageBlur on an 8 by 4 image whose left four columns are black and right four white.
 * With radius 1, each row's edge pixels become the average of three neighbours and the outer
 * columns keep their colour, while a uniform image stays unchanged. blurIntArray works on a pixel
 * array in place, and blurBitmap works on a bitmap's pixels.
 */
package com.jieli.bluetooth.chest.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JL_ImageBlurTest {
    private static final int W = 8;
    private static final int H = 4;

    /** Left half black, right half white, all opaque. */
    private static int[] edge() {
        int[] p = new int[W * H];
        for (int i = 0; i < p.length; i++) {
            // i % W is the column, so columns 0 to 3 are black.
            p[i] = (i % W) < W / 2 ? Color.BLACK : Color.WHITE;
        }
        return p;
    }

    private static void assertEdgeSmoothed(int[] p) {
        for (int y = 0; y < H; y++) {
            int row = y * W;
            assertEquals(Color.BLACK, p[row]);
            assertEquals(Color.WHITE, p[row + W - 1]);
            // radius 1: the two pixels at the edge average three neighbours
            assertEquals(Color.rgb(85, 85, 85), p[row + W / 2 - 1]);
            assertEquals(Color.rgb(170, 170, 170), p[row + W / 2]);
        }
    }

    @Test
    public void blurIntArraySmoothsAnEdgeAndKeepsAFlatImage() {
        int[] p = edge();
        JL_ImageBlur.blurIntArray(p, W, H, 1);
        assertEdgeSmoothed(p);

        int[] flat = new int[W * H];
        // The colour has alpha 0x80, so this also checks that a uniform translucent image keeps
        // its alpha at radius 3.
        java.util.Arrays.fill(flat, 0x80336699);
        int[] expected = flat.clone();
        JL_ImageBlur.blurIntArray(flat, W, H, 3);
        assertArrayEquals(expected, flat);
    }

    @Test
    public void blurBitmapBlursTheBitmapsPixels() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // setPixels uses stride W, matching edge()'s layout of one row after another.
        bitmap.setPixels(edge(), 0, W, 0, 0, W, H);
        JL_ImageBlur.blurBitmap(bitmap, 1);
        int[] p = new int[W * H];
        bitmap.getPixels(p, 0, W, 0, 0, W, H);
        assertEdgeSmoothed(p);
    }
}
