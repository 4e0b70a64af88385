/*
 * Draws a red image stretched over a 100 by 100 JL_CircleImageView into a bitmap. It checks that
 * pixels inside the inscribed circle are red while the corners stay transparent.
 */
package com.jieli.bluetooth.chest.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JL_CircleImageViewTest {

    @Test
    public void theImageIsDrawnRound() {
        JL_CircleImageView image = new JL_CircleImageView(RuntimeEnvironment.getApplication());
        // FIT_XY stretches the colour over the whole view, so every pixel the view keeps is red.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        int spec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        image.measure(spec, spec);
        image.layout(0, 0, 100, 100);
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel the view does not paint
        // reads TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // (50, 3) is 47 px from the centre at (50, 50), inside the radius of 50.
        assertEquals(Color.RED, bitmap.getPixel(50, 3));
        // The corners lie outside the circle.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(3, 3));
        // (3, 3) lies about 66 px from the centre and (96, 96) about 65 px, both beyond the radius
        // of 50.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(96, 96));
    }
}
