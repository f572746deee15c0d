/*
 * Lets a view pager page through the given drawables. instantiateItem builds one full-size image
 * view per page and adds it to the container, and destroyItem removes it again. The returned view
 * doubles as the page's key object, which is why isViewFromObject compares identity.
 */
package com.welrotec.pcb.democenter.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One full-page image per welcome screen drawable.
 */
public class WelcomeWizardsAdapter extends PagerAdapter {

    private final int[] drawableIds;
    private final Context context;

    public WelcomeWizardsAdapter(int[] drawableIds, Context context) {
        this.drawableIds = drawableIds;
        this.context = context;
    }

    @Override
    public int getCount() {
        return drawableIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // FIT_XY stretches the image to fill the page in both directions, so its aspect ratio is
        // not kept.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(drawableIds[position]);
        container.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the very view that instantiateItem returned, so identity is enough.
        return view == object;
    }
}
