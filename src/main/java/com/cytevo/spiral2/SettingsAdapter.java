/*
 * Supplies the pager with one MyFragment per position and passes the position as its page.
 * Position 0 gets the drawing controls and every other position gets the info page, and the number
 * of pages is the length of the given array.
 */
package com.cytevo.spiral2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SettingsAdapter extends FragmentPagerAdapter {

    private int[] fragments;

    public SettingsAdapter(FragmentManager fm, int[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment, and FragmentPagerAdapter calls getItem only for
        // positions it has no fragment for yet.
        MyFragment myFragment = MyFragment.newInstance();
        myFragment.setPage(position);
        return myFragment;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

}
