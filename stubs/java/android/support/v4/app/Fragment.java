/*
 * Stand-in for android.support.v4.app.Fragment (support-v4, not served here): a part of a screen
 * hosted by a FragmentActivity. The FragmentManager that holds it moves it through attach, create,
 * view creation, activity-created, start and resume, and back down; each attached fragment has a
 * child FragmentManager for the fragments it hosts itself. Only the members that the app, Glide 3.7
 * and the kotlin-android-extensions code call are here.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Fragment mParentFragment;
    /** Id of the view group the view goes into; 0 for a fragment without a place in the layout. */
    int mContainerId;
    String mTag;
    boolean mFromLayout;
    boolean mDetached;
    ViewGroup mContainer;
    View mView;

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public Context getContext() {
        return mHost;
    }

    public final Context requireContext() {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return mHost;
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final Fragment getParentFragment() {
        return mParentFragment;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) throw new IllegalStateException("Fragment " + this + " has not been attached yet.");
        return mChildFragmentManager;
    }

    public View getView() {
        return mView;
    }

    public final View requireView() {
        if (mView == null) throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        return mView;
    }

    /** A FragmentPagerAdapter says whether this page is the one shown. */
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    public void startActivity(Intent intent) {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        mHost.startActivity(intent);
    }

    /** The result comes back to this fragment's onRequestPermissionsResult through its activity. */
    public final void requestPermissions(String[] permissions, int requestCode) {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        mHost.requestPermissionsFromFragment(this, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }

    // Steps the FragmentManager takes; the child manager follows this fragment's state.

    void performAttach(FragmentManager manager) {
        mFragmentManager = manager;
        mHost = manager.mHost;
        mParentFragment = manager.mParent;
        mChildFragmentManager = new FragmentManager(mHost, this);
        onAttach(mHost);
    }

    void performCreate() {
        // Saved state is always null here; support-v4 passes the saved bundle when the activity is
        // recreated.
        onCreate(null);
        mChildFragmentManager.dispatchState(CREATED);
    }

    void performCreateView(ViewGroup container) {
        mContainer = container;
        mView = onCreateView(LayoutInflater.from(mHost), container, null);
    }

    void performActivityCreated() {
        onActivityCreated(null);
        mChildFragmentManager.dispatchState(ACTIVITY_CREATED);
    }

    void performStart() {
        onStart();
        mChildFragmentManager.dispatchState(STARTED);
    }

    void performResume() {
        onResume();
        mChildFragmentManager.dispatchState(RESUMED);
    }

    void performPause() {
        // No onPause callback here; support-v4 also calls the fragment's own onPause on this step.
        mChildFragmentManager.dispatchState(STARTED);
    }

    void performStop() {
        mChildFragmentManager.dispatchState(ACTIVITY_CREATED);
        onStop();
    }

    void performDestroyView() {
        mChildFragmentManager.dispatchState(CREATED);
        onDestroyView();
        if (mView != null && mContainer != null) mContainer.removeView(mView);
        mView = null;
        mContainer = null;
    }

    void performDestroyAndDetach() {
        mChildFragmentManager.dispatchState(INITIALIZING);
        onDestroy();
        onDetach();
        mHost = null;
        mParentFragment = null;
        mChildFragmentManager = null;
        mFragmentManager = null;
    }

    void performLowMemory() {
        onLowMemory();
        mChildFragmentManager.dispatchLowMemory();
    }
}
