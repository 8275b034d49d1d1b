/*
 * Keeps a TabHost and a ViewPager pointing at the same index while serving the pager's pages from
 * a list of fragments. The constructor sets up the tab host, registers itself as listener on both
 * widgets and installs itself as the pager adapter, so it must exist before addTab is called. Each
 * addTab appends a fragment, a null slot in mAttached and an empty tab, keeping all three aligned
 * by index. instantiateItem and destroyItem record which fragment instance currently backs each
 * page, and getAttachedFragment reads that record.
 */
package com.bradalor.account.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class TabHostPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
        ViewPager.OnPageChangeListener {
    private final TabHost mTabHost;

    private final ViewPager mViewPager;

    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Parallel to mFragments by index. An entry is null while that page is not instantiated.
     */
    private final ArrayList<Fragment> mAttached = new ArrayList<>();

    public TabHostPagerAdapter(FragmentManager fm, TabHost tabHost, ViewPager viewPager) {
        // With this behavior only the fragment of the current page is resumed; the other pages
        // stop at started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mTabHost = tabHost;
        // TabHost requires setup() before tabs are added when it is not hosted by a TabActivity.
        this.mTabHost.setup();
        this.mTabHost.setOnTabChangedListener(this);
        this.mViewPager = viewPager;
        this.mViewPager.setAdapter(this);
        this.mViewPager.addOnPageChangeListener(this);
    }

    public void addTab(String label, Fragment fragment) {
        mFragments.add(fragment);
        // The null placeholder keeps mAttached the same length as mFragments until the page is
        // instantiated.
        mAttached.add(null);
        TabHost.TabSpec spec = mTabHost.newTabSpec(label).setIndicator(label);
        // TabHost needs content for each tab; an empty view is supplied because the pager shows
        // the real page.
        spec.setContent(new DummyTabFactory(mTabHost.getContext()));
        mTabHost.addTab(spec);
        // Tells the pager the count grew so the new page becomes reachable.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the fragment manager has no fragment stored
        // for the position, so after recreation the live page may be a different instance;
        // mAttached records the one actually used.
        return mFragments.get(position);
    }

    /** 获取指定位置当前已实例化并依附的 fragment；未依附时返回 null。 */
    public Fragment getAttachedFragment(int position) {
        if (position >= 0 && position < mAttached.size()) {
            return mAttached.get(position);
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        // Pads the list when the position is past its end, e.g. position 3 with size 2 adds two
        // nulls before the set.
        while (mAttached.size() <= position) {
            mAttached.add(null);
        }
        if (obj instanceof Fragment) {
            mAttached.set(position, (Fragment) obj);
        }
        return obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The page's fragment is detached, so it is no longer handed out.
        mAttached.set(position, null);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public void onTabChanged(String tabId) {
        // The pager's resulting onPageSelected sets the tab to the index it already has, so the
        // two listeners do not keep calling each other.
        mViewPager.setCurrentItem(mTabHost.getCurrentTab());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mTabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            // Zero minimum size keeps the placeholder content from taking any space.
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
