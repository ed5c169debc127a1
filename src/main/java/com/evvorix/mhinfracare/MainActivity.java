/*
 * Launcher that fills a ViewPager with FragmentAdapter's pages, handing it the titles from the
 * tabs string array, and ties the TabLayout to that pager.
 */
package com.evvorix.mhinfracare;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.evvorix.mhinfracare.adapter.FragmentAdapter;

/**
 * Launcher: the four issue tabs, in FragmentAdapter's order.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // setupWithViewPager takes each tab's label from the adapter's page titles, so the tab
        // strip follows the adapter.
        pager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.tabs)));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }
}
