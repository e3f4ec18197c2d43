// Stand-in for the support-v13 library's FragmentStatePagerAdapter: a pager adapter whose pages are
// android.app.Fragment objects. Pages are added to and removed from the pager's container through
// the FragmentManager given; a removed page's state is kept and handed to the page made again for
// the same position.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private static final String KEY_STATES = "states";
    private static final String KEY_FRAGMENT = "page";

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;

    // Indexed by position; null where a position has no live page or no saved state.
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private final ArrayList<Fragment.SavedState> mStates = new ArrayList<Fragment.SavedState>();

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Returns a new page for the position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < mFragments.size() && mFragments.get(position) != null) {
            return mFragments.get(position);
        }

        Fragment fragment = getItem(position);
        if (position < mStates.size() && mStates.get(position) != null) {
            fragment.setInitialSavedState(mStates.get(position));
        }
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);

        // Unlike the support library, which calls setMenuVisibility(false) and sets the
        // user-visible hint to false before adding a page, this stub adds the page unchanged; it
        // also has no setPrimaryItem override.
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        while (mStates.size() <= position) {
            mStates.add(null);
        }
        mStates.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }

        transaction().remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // This stub always returns a Bundle; the support library returns null when it has no state
        // to save.
        Bundle state = new Bundle();
        state.putParcelableArray(KEY_STATES, mStates.toArray(new Fragment.SavedState[mStates.size()]));
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                mFragmentManager.putFragment(state, KEY_FRAGMENT + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);

        mStates.clear();
        mFragments.clear();

        Parcelable[] states = bundle.getParcelableArray(KEY_STATES);
        if (states != null) {
            for (Parcelable s : states) {
                mStates.add((Fragment.SavedState) s);
            }
        }
        for (String key : bundle.keySet()) {
            if (key.startsWith(KEY_FRAGMENT)) {
                int position = Integer.parseInt(key.substring(KEY_FRAGMENT.length()));
                Fragment fragment = mFragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    while (mFragments.size() <= position) {
                        mFragments.add(null);
                    }
                    mFragments.set(position, fragment);
                }
            }
        }
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }
}
