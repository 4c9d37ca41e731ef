/*
 * Hosts two swipeable tabs, AvailableFragment first and OfferFragment second, under the toolbar
 * that BaseActivity installs. The stored balance is written into the toolbar subtitle every time
 * the screen comes to the front.
 */
package com.obraro.cashking.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obraro.cashking.Fragments.AvailableFragment;
import com.obraro.cashking.Fragments.OfferFragment;
import com.obraro.cashking.Helpers.SharedPreferenceHelper;
import com.obraro.cashking.R;

/**
 * Main screen: the available deals and my offers tabs, with the balance in the toolbar.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate, because BaseActivity's onCreate looks up
        // R.id.toolbar in it. In the other order the lookup finds no toolbar, and updateBalance
        // has no action bar to write to.
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each fragment gets its 1-based tab number: position 0 builds AvailableFragment
                // with 1, and position 1 builds OfferFragment with 2.
                return position == 0 ? AvailableFragment.newInstance(position + 1) : OfferFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_available : R.string.tab_offers);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate shows a balance that was stored while another
        // screen was in front.
        updateBalance();
    }

    /**
     * Shows the stored balance under the title, with the currency unit first.
     */
    public void updateBalance() {
        // The unit is placed directly before the number with no space, so a balance of 250 shows
        // as the unit followed by 250.
        getSupportActionBar().setSubtitle(String.format("%s%d", getString(R.string.currency_unit),
                SharedPreferenceHelper.getInstance(this).getBalance()));
    }
}
