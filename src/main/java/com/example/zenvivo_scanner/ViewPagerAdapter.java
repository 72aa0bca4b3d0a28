/*
 * Hands ViewPager2 the ready-made fragments from the list by position and reports the list size as
 * the page count.
 */
package com.example.zenvivo_scanner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * The pages of CameraActivity, one fragment each, in list order.
 */
public class ViewPagerAdapter extends FragmentStateAdapter {
    /**
     * The list is kept as given, not copied, so createFragment returns these same instances and
     * any later change to the list changes the pages.
     */
    private final ArrayList<Fragment> fragments;

    public ViewPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, ArrayList<Fragment> fragments) {
        super(fragmentManager, lifecycle);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
