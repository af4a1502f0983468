package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnelor.app.blemulti.R;

/**
 * Two tabs: scanning (ScanBleFragment) and the connected devices (ConnectedFragment). A new link
 * refreshes the connected list and is passed on to the activity when it listens.
 */
public class ScanFragment extends Fragment implements ScanBleFragment.ConnListener {

    ScanBleFragment scanBleFragment;
    ConnectedFragment connectedFragment;

    public static ScanFragment newInstance(boolean forUpdate) {
        ScanFragment fragment = new ScanFragment();
        Bundle args = new Bundle();
        args.putBoolean("forUpdate", forUpdate);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_scan, container, false);
        boolean forUpdate = getArguments() != null && getArguments().getBoolean("forUpdate");
        scanBleFragment = ScanBleFragment.newInstance(forUpdate);
        connectedFragment = new ConnectedFragment();
        final TitleFragment[] pages = {scanBleFragment, connectedFragment};

        ViewPager pager = (ViewPager) v.findViewById(R.id.scan_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object item = super.instantiateItem(container, position);
                if (item instanceof ConnectedFragment) {
                    connectedFragment = (ConnectedFragment) item;
                } else if (item instanceof ScanBleFragment) {
                    scanBleFragment = (ScanBleFragment) item;
                }
                return item;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pages[position].getTitle();
            }
        });
        ((TabLayout) v.findViewById(R.id.scan_tabs)).setupWithViewPager(pager);
        return v;
    }

    @Override
    public void onSuccesss() {
        if (connectedFragment != null && connectedFragment.getView() != null) {
            connectedFragment.refreshMsg();
        }
        if (getActivity() instanceof ScanBleFragment.ConnListener) {
            ((ScanBleFragment.ConnListener) getActivity()).onSuccesss();
        }
    }
}
