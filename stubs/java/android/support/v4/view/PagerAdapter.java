/*
 * Stand-in for android.support.v4.view.PagerAdapter (support-v4, not served here): supplies the
 * pages of a ViewPager. The pager asks for the pages near the current one between startUpdate and
 * finishUpdate, destroys those that fall out of range and names the current (primary) page.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public abstract int getCount();

    /** True when the view is the page view of the object instantiateItem returned. */
    public abstract boolean isViewFromObject(View view, Object object);

    public void startUpdate(ViewGroup container) {
    }

    /** Makes the page at the position, adds its view to the container and returns its key object. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    public void finishUpdate(ViewGroup container) {
    }
}
