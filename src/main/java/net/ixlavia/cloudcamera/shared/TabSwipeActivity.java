/*
 * Keeps action bar tabs and ViewPager pages in step. TabsAdapter holds the fragment list, serves
 * it to the pager and listens to both sides. Selecting a tab moves the pager; a page change, by
 * swipe or by tab, selects the matching tab and calls onPageChanged. Positions match because
 * addTab appends the fragment and its tab together.
 */
package net.ixlavia.cloudcamera.shared;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import net.ixlavia.cloudcamera.viewer.ViewerPauseActivity;

import java.util.ArrayList;

/**
 * Action bar tabs over a ViewPager of fragments. Subclasses call SetLayout before onCreate, then
 * addTab for each page; onPageChanged tells them which page is showing.
 */
public class TabSwipeActivity extends ViewerPauseActivity {
    private int layoutResId;
    private int viewPagerId;
    private ViewPager viewPager;
    private TabsAdapter adapter;

    /**
     * Must run before this class's onCreate, which inflates layoutResId and looks up viewPagerId
     * in it.
     */
    protected void SetLayout(int newLayoutResId, int newViewPagerId) {
        layoutResId = newLayoutResId;
        viewPagerId = newViewPagerId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        viewPager = (ViewPager) findViewById(viewPagerId);
        adapter = new TabsAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(adapter);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    public void addTab(String title, Class<? extends Fragment> fragmentClass, Bundle args) {
        // Only valid after onCreate has made the adapter. Each fragment is made here once with its
        // args and kept for the activity's life.
        adapter.fragments.add(Fragment.instantiate(this, fragmentClass.getName(), args));
        // Tells the pager its count grew before the tab bar gets the new tab.
        adapter.notifyDataSetChanged();
        ActionBar bar = getSupportActionBar();
        bar.addTab(bar.newTab().setText(title).setTabListener(adapter));
    }

    public void SetCurrentTab(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * Called when another page has been selected, by swipe or by tab.
     */
    public void onPageChanged(int position) {
    }

    private class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        TabsAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment made in addTab rather than a new one; its index is the same as
            // the tab's.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab bar on the page that a swipe reached.
            getSupportActionBar().setSelectedNavigationItem(position);
            onPageChanged(position);
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Moves the pager to the tab's index; the pager's onPageSelected then reports the page
            // change.
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
