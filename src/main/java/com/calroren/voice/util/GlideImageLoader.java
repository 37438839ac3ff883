/*
 * Supplies banner image views and loads their pictures with Glide. createImageView builds a
 * borderless QMUIRadiusImageView with 8 dp corners. displayImage treats the banner's path object
 * as a URL string, stretches the image to fill the view, and loads it into a custom target that
 * sets the placeholder and then the final drawable on that same view.
 */
package com.calroren.voice.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView;
import com.xuankong.voice.R;
import com.youth.banner.loader.ImageLoader;

/**
 * banner图片加载解析
 */
public class GlideImageLoader extends ImageLoader {

    @Override
    public ImageView createImageView(Context context) {
        QMUIRadiusImageView radiusImageView = new QMUIRadiusImageView(context);
        radiusImageView.setBorderWidth(0);
        // The corner radius is converted from 8 dp to pixels for this context's screen density.
        radiusImageView.setCornerRadius(DensityUtil.dip2px(context, 8));
        return radiusImageView;
    }


    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // The cast happens outside the try block, so a path that is not a String throws here
        // instead of being caught.
        String url = (String) path;
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(R.mipmap.blank_banner)
                    .into(new SimpleTarget<Drawable>() {
                        // SimpleTarget ignores the placeholder unless it is set here.
                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            imageView.setImageDrawable(placeholder);
                        }

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Only successful loads reach the view through this callback; the
                            // placeholder has been shown up to this point.
                            imageView.setImageDrawable(resource);
                        }
                    })
                    .onLoadFailed(imageView.getResources().getDrawable(R.mipmap.blank_banner));
        } catch (Exception e) {

        }
    }


}
