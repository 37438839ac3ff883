/*
 * Checks that the banner image loader builds a rounded image view with an 8 dp corner radius and,
 * when given a local PNG, shows the blank_banner placeholder at once and the decoded file after
 * that.
 */
package com.calroren.voice.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import com.calroren.voice.Wait;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView;
import com.xuankong.voice.R;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class GlideImageLoaderTest {
    @Test
    public void roundedViewShowsBlankBannerThenTheImage() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GlideImageLoader loader = new GlideImageLoader();
        QMUIRadiusImageView v = (QMUIRadiusImageView) loader.createImageView(ctx);
        assertEquals(DensityUtil.dip2px(ctx, 8), v.getCornerRadius());
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File f = new File(ctx.getCacheDir(), "b.png");
        try (OutputStream out = new FileOutputStream(f)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        loader.displayImage(ctx, "file://" + f, v);
        // Comparing constant states rather than the drawables themselves matches any drawable
        // loaded from the same resource, since each getDrawable call returns a new instance.
        assertEquals(ctx.getDrawable(R.mipmap.blank_banner).getConstantState(), v.getDrawable().getConstantState());
        // The image arrives only after the placeholder, so the test waits until the shown bitmap
        // equals the 4x4 red source pixel for pixel.
        Wait.until(() -> ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(red));
    }
}
