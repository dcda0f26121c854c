/*
 * Keeps a position-keyed record of the fragments this state-saving pager adapter has live. Each
 * fragment the superclass returns from instantiateItem is stored under its page, and that entry is
 * removed in destroyItem before the superclass tears the page down. Subclasses still supply
 * getItem and getCount.
 */
package com.meldeto;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class CachedFragmentPagerAdapter extends FragmentStatePagerAdapter {
    // Fragments currently instantiated, keyed by page position
    private SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();

    public CachedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        this.fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

}
