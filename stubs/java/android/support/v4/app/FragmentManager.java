/*
 * Stand-in for android.support.v4.app.FragmentManager (support-v4, not served here): holds the
 * fragments of one activity (or, as a child manager, of one fragment), runs their transactions on
 * the main thread and moves each fragment to the state of its host. A fragment's view goes into the
 * view group with its container id, looked up in the activity or in the parent fragment's view;
 * fragment tags in the activity's layouts are made here too.
 */
package android.support.v4.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    private static final int[] FRAGMENT_ATTRS = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};

    final FragmentActivity mHost;
    final Fragment mParent;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecCommit = this::executePendingTransactions;
    private int mCurState = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(mAdded.get(i).mTag)) return mAdded.get(i);
        }
        return null;
    }

    /** Runs the committed transactions that wait for the main thread; true when there were some. */
    boolean executePendingTransactions() {
        boolean ran = false;
        while (true) {
            FragmentTransaction next;
            synchronized (mPending) {
                if (mPending.isEmpty()) return ran;
                next = mPending.remove(0);
            }
            next.run();
            ran = true;
        }
    }

    void enqueue(FragmentTransaction transaction) {
        synchronized (mPending) {
            mPending.add(transaction);
        }
        mHandler.removeCallbacks(mExecCommit);
        mHandler.post(mExecCommit);
    }

    void addFragment(Fragment f) {
        if (mAdded.contains(f)) throw new IllegalStateException("Fragment already added: " + f);
        mAdded.add(f);
        moveToState(f, mCurState);
    }

    void removeFragment(Fragment f) {
        if (!mAdded.contains(f)) return;
        moveToState(f, Fragment.INITIALIZING);
        mAdded.remove(f);
    }

    /**
     * Unlike the support library, which takes a detached fragment out of its added list, this
     * keeps it in mAdded, so dispatchLowMemory still reaches it.
     */
    void detachFragment(Fragment f) {
        f.mDetached = true;
        moveToState(f, mCurState);
    }

    void attachFragment(Fragment f) {
        f.mDetached = false;
        moveToState(f, mCurState);
    }

    /** The host (activity or parent fragment) reached this state: every fragment follows it. */
    void dispatchState(int state) {
        executePendingTransactions();
        mCurState = state;
        for (Fragment f : new ArrayList<>(mAdded)) moveToState(f, state);
    }

    void dispatchLowMemory() {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mState >= Fragment.CREATED) f.performLowMemory();
        }
    }

    void moveToState(Fragment f, int newState) {
        // a detached fragment keeps its instance but has no view
        if (f.mDetached && newState > Fragment.CREATED) newState = Fragment.CREATED;
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.performAttach(this);
                    f.performCreate();
                    if (f.mFromLayout) f.performCreateView(f.mContainer);
                    break;
                case Fragment.CREATED:
                    if (!f.mFromLayout || f.mView == null) {
                        ViewGroup container = f.mContainerId != 0 ? findContainer(f) : null;
                        f.performCreateView(container);
                        if (f.mView != null && container != null) container.addView(f.mView);
                    }
                    f.performActivityCreated();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performStart();
                    break;
                case Fragment.STARTED:
                    f.performResume();
                    break;
            }
            f.mState++;
        }
        while (f.mState > newState) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.performPause();
                    break;
                case Fragment.STARTED:
                    f.performStop();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performDestroyView();
                    break;
                case Fragment.CREATED:
                    f.performDestroyAndDetach();
                    break;
            }
            f.mState--;
        }
    }

    private ViewGroup findContainer(Fragment f) {
        View found;
        if (mParent != null) {
            found = mParent.mView != null ? mParent.mView.findViewById(f.mContainerId) : null;
        } else {
            found = mHost.findViewById(f.mContainerId);
        }
        if (!(found instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId) + " for fragment " + f);
        }
        return (ViewGroup) found;
    }

    /** A fragment tag met while inflating a layout: makes the fragment and returns its view. */
    View inflateFragment(View parent, Context context, AttributeSet attrs) {
        // Unlike the support library, this neither looks for an existing fragment with the same
        // id, tag or container nor requires one of them; each inflation makes a new fragment.
        TypedArray a = context.obtainStyledAttributes(attrs, FRAGMENT_ATTRS);
        String className = a.getString(0);
        int id = a.getResourceId(1, View.NO_ID);
        String tag = a.getString(2);
        a.recycle();
        Fragment f;
        try {
            f = (Fragment) Class.forName(className, true, context.getClassLoader()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to instantiate fragment " + className, e);
        }
        int containerId = parent != null ? parent.getId() : 0;
        f.mFromLayout = true;
        f.mContainerId = containerId;
        f.mTag = tag;
        f.mContainer = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        mAdded.add(f);
        moveToState(f, Math.max(Fragment.CREATED, mCurState));
        if (f.mView == null) throw new IllegalStateException("Fragment " + className + " did not create a view.");
        if (id != View.NO_ID) f.mView.setId(id);
        return f.mView;
    }
}
