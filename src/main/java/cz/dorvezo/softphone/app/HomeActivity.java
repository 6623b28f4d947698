/*
 * Builds the home tabs from the parallel TABS and TITLES arrays and adds each tab's fragment once,
 * hidden. After creation it shows the tab TabLayout reports selected. Each later selection hides
 * the previous fragment, shows the new one, applies its soft input mode and notifies both.
 * mSelected is the state shared by select and back handling.
 */
package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;
import cz.dorvezo.softphone.wifimap.WifiMapFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: one tab for each HomeFragment. It tells the fragments when they are selected,
 * hands them back presses first and applies their soft input mode.
 */
public class HomeActivity extends Activity implements TabLayout.OnTabSelectedListener {
    /**
     * The tabs' fragments, in the order of TITLES.
     */
    private static final Class<?>[] TABS = {QuickDialFragment.class, WifiMapFragment.class};
    /**
     * Must have as many entries as TABS, since entry i titles the fragment of TABS[i].
     */
    private static final int[] TITLES = {R.string.quickdial_title, R.string.wifimap_title};

    /**
     * Filled in tab order, so a tab's position is its fragment's index here.
     */
    private final List<HomeFragment> mFragments = new ArrayList<>();
    private TabLayout mTabs;
    /**
     * The fragment now shown; null until the first select.
     */
    private HomeFragment mSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mTabs = findViewById(R.id.tabs);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < TABS.length; i++) {
            // Fragments restored after a recreation are found by their class-name tag and reused,
            // so only missing ones are made, which needs a public no-argument constructor.
            HomeFragment fragment = (HomeFragment) manager.findFragmentByTag(TABS[i].getName());
            if (fragment == null) {
                try {
                    fragment = (HomeFragment) TABS[i].newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                transaction.add(R.id.home_container, fragment, TABS[i].getName());
            }
            // Every fragment starts hidden, and select shows exactly one.
            transaction.hide(fragment);
            mFragments.add(fragment);
            mTabs.addTab(mTabs.newTab().setText(TITLES[i]));
        }
        transaction.commitNow();
        // Attached only after all tabs exist, so the automatic selection of the first added tab
        // does not call select before the fragments are committed.
        mTabs.addOnTabSelectedListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragments have their views by now.
        if (!mFragments.isEmpty()) {
            // With no tabs the selected position is -1, which the isEmpty check keeps from
            // reaching mFragments.get.
            select(mTabs.getSelectedTabPosition());
        }
    }

    private void select(int position) {
        HomeFragment fragment = mFragments.get(position);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The old fragment is hidden in the same transaction that shows the new one, so the two
        // are never shown together.
        if (mSelected != null) {
            transaction.hide(mSelected);
            mSelected.onDeselected();
        }
        transaction.show(fragment).commitNow();
        mSelected = fragment;
        // A fragment that does not override getSoftInputMode gives adjust-pan here.
        getWindow().setSoftInputMode(fragment.getSoftInputMode());
        fragment.onSelected();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        select(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onBackPressed() {
        // The shown fragment sees the back press first; the default handling runs only when it
        // returns false or no tab is shown yet.
        if (mSelected != null && mSelected.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
