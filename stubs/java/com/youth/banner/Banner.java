/*
 * Stand-in for com.youth.banner.Banner (banner 1.x, not served here): a frame that shows its images
 * one at a time, each in an image view its ImageLoader made and loaded, and turns to the next every
 * two seconds while it is attached to a window, going round from the last to the first.
 */
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private static final long DELAY_MS = 2000;

    private final List<Object> mImages = new ArrayList<>();
    private ImageLoader mImageLoader;
    private int mCurrent;
    private final Runnable mTurn = new Runnable() {
        @Override
        public void run() {
            show((mCurrent + 1) % getChildCount());
            postDelayed(this, DELAY_MS);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Banner setImages(List<?> imageUrls) {
        mImages.clear();
        mImages.addAll(imageUrls);
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    /** Makes and loads one image view per image and shows the first. */
    public Banner start() {
        removeCallbacks(mTurn);
        removeAllViews();
        for (Object image : mImages) {
            ImageView view = mImageLoader.createImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mImageLoader.displayImage(getContext(), image, view);
        }
        show(0);
        if (isAttachedToWindow()) startTurning();
        return this;
    }

    /**
     * Pages switch by visibility only, so they cannot be swiped and show no indicator, unlike
     * banner 1.x, which pages a ViewPager and shows dots.
     */
    private void show(int index) {
        mCurrent = index;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
    }

    private void startTurning() {
        removeCallbacks(mTurn);
        if (getChildCount() > 1) postDelayed(mTurn, DELAY_MS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTurning();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTurn);
        super.onDetachedFromWindow();
    }
}
