/*
 * Stand-in for android.support.v4.app.FragmentActivity (support-v4, not served here): a framework
 * Activity that hosts support fragments. Its FragmentManager follows the activity's lifecycle, the
 * fragment tags of its layouts become fragments, and permission results go back to the fragment
 * that asked.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this, null);
    private final SparseArray<Fragment> mPermissionFragments = new SparseArray<>();
    private int mNextPermissionIndex;
    private boolean mActivityCreated;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the support library, fragment state is neither saved nor restored here, so
        // fragments added by transactions do not come back when the activity is recreated.
        super.onCreate(savedInstanceState);
        mFragments.dispatchState(Fragment.CREATED);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) return super.onCreateView(parent, name, context, attrs);
        return mFragments.inflateFragment(parent, context, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mActivityCreated) {
            mActivityCreated = true;
            mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        }
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchState(Fragment.INITIALIZING);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mFragments.dispatchLowMemory();
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        if ((requestCode & 0xffff0000) != 0) throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        int index = mNextPermissionIndex;
        // The support library skips request indices that are still pending; here the index wraps
        // without that check.
        mNextPermissionIndex = (mNextPermissionIndex + 1) % 0x7ffe;
        mPermissionFragments.put(index, fragment);
        requestPermissions(permissions, ((index + 1) << 16) + requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index = (requestCode >> 16) - 1;
        Fragment fragment = index >= 0 ? mPermissionFragments.get(index) : null;
        if (fragment == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        mPermissionFragments.remove(index);
        fragment.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
    }
}
