package com.evnelor.app.blemulti.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evnelor.app.blemulti.fragment.BaseChartFragment;

import java.util.List;

/**
 * Pages of chart fragments, titled by each fragment's get_title().
 */
public class ChartAdapter extends FragmentPagerAdapter {

    List<BaseChartFragment> fragments;

    public ChartAdapter(FragmentManager fm, List<BaseChartFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).get_title();
    }
}
