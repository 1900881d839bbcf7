/*
 * Stand-in for android.support.v4.app.FragmentTransaction (support-v4, not served here): a list of
 * fragment operations (add, remove, attach, detach) that the FragmentManager runs together, on the
 * main thread after commit() or at once with commitNowAllowingStateLoss().
 */
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private final FragmentManager mManager;
    private final ArrayList<Runnable> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    /** Adds a fragment without a view container (a worker or dialog fragment). */
    public FragmentTransaction add(Fragment fragment, String tag) {
        return add(0, fragment, tag);
    }

    /** Adds a fragment whose view goes into the view group with the given id. */
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        // Overwrites an earlier tag or container id; support-v4 throws when either would change.
        fragment.mContainerId = containerViewId;
        fragment.mTag = tag;
        fragment.mFragmentManager = mManager; // so that a remove can follow before the add has run
        mOps.add(() -> mManager.addFragment(fragment));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(() -> mManager.removeFragment(fragment));
        return this;
    }

    /** Destroys the fragment's view; the fragment stays in the manager. */
    public FragmentTransaction detach(Fragment fragment) {
        mOps.add(() -> mManager.detachFragment(fragment));
        return this;
    }

    /** Gives a detached fragment its view back. */
    public FragmentTransaction attach(Fragment fragment) {
        mOps.add(() -> mManager.attachFragment(fragment));
        return this;
    }

    /** Runs on the main thread once it is free. No state is saved here, so none can be lost. */
    public int commit() {
        return commitAllowingStateLoss();
    }

    public int commitAllowingStateLoss() {
        markCommitted();
        mManager.enqueue(this);
        return -1; // not on a back stack
    }

    public void commitNowAllowingStateLoss() {
        markCommitted();
        run();
    }

    private void markCommitted() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
    }

    void run() {
        for (Runnable op : mOps) op.run();
    }
}
