/*
 * Hosts a two-page ViewPager with matching tabs: page 0 for trips and page 1 for reservations. The
 * analytics instance is created before the pager adapter is set, so it exists by the time either
 * fragment can call analyticsLogEvent.
 */
package com.ixvidex.rider.client;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvidex.rider.client.fragments.RideHistoryFragment;
import com.ixvidex.rider.client.fragments.RideReservationFragment;

/**
 * Two tabs: the trips (RideHistoryFragment) and the reservations (RideReservationFragment). Both
 * fragments use this activity's progress dialog and analyticsLogEvent.
 */
public class RideHistoryActivity extends BaseActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ViewPager viewPager = findViewById(R.id.viewPager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches
        // onResume; the other goes no further than started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when it holds no fragment for the position
                // yet, and it keeps the fragments it creates; any position other than 0 gives the
                // reservations page.
                return position == 0 ? new RideHistoryFragment() : new RideReservationFragment();
            }

            @Override
            public int getCount() {
                // Limits the positions to 0 and 1, matching the two cases in getItem and
                // getPageTitle.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_rides : R.string.tab_reservations);
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Builds one tab per page from getPageTitle and keeps tab selection and swipes in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    public void analyticsLogEvent(String event, String description) {
        // Each event carries a single string parameter, "description"; the event name is passed to
        // Firebase Analytics as given.
        Bundle bundle = new Bundle();
        bundle.putString("description", description);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
