/*
 * Supplies the two settings pages, application settings then plan settings, to the cached pager;
 * both fragments are created once in the constructor and getItem returns them from the list.
 */
package com.meldeto;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.bririza.ApplicationSettingsFragment;
import com.bririza.PlanSettingsFragment;

import java.util.ArrayList;

public class SettingsPagerAdapter extends CachedFragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public SettingsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        fragments = new ArrayList<>();
        fragments.add(new ApplicationSettingsFragment());
        fragments.add(new PlanSettingsFragment());
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // The switch builds a fresh page only if the list entry is null; getCount of 2 keeps
        // positions to 0 and 1, since fragments.get beyond that would throw.
        if (fragments.get(position) != null) {
            fragment = fragments.get(position);
        } else {
            switch (position) {
                case 0:
                    fragment = new ApplicationSettingsFragment();
                    break;
                case 1:
                    fragment = new PlanSettingsFragment();
                    break;
                default:
                    fragment = fragments.get(position);
                    break;
            }
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
