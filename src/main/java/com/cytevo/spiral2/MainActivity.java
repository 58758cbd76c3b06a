package com.cytevo.spiral2;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

public class MainActivity extends FragmentActivity {

    /**
     * Static so tests can reach the view; each onCreate replaces it with a new one.
     */
    static Spirograph myview;
    ViewPager settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come first, because R.id.main and R.id.settings exist only once the layout is
        // set.
        setContentView(R.layout.main);

        // The view's size is the screen's, so it must be known before init() places the circles
        // and the bottom bar.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        myview = new Spirograph(this, new MyBillin(this));
        myview.scrWidth = metrics.widthPixels;
        myview.scrHeight = metrics.heightPixels;
        myview.init();
        ((FrameLayout) findViewById(R.id.main)).addView(myview, 0);

        settings = findViewById(R.id.settings);

        // HelpOverlay closes at once when it has been seen before.
        startActivity(new Intent(this, HelpOverlay.class));
    }

    /**
     * The settings button shows the pages and hides them again. Each showing makes new pages, so
     * the steppers start from the view's current values.
     */
    void toggleSettings() {
        // GONE, not INVISIBLE, so the hidden pages take no room in the layout.
        if (settings.getVisibility() == View.VISIBLE) {
            settings.setVisibility(View.GONE);
        } else {
            settings.setAdapter(new SettingsAdapter(getSupportFragmentManager(), new int[]{R.layout.setting1, R.layout.setting2}));
            settings.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on pause because onDestroy is not sure to run before the process ends.
        myview.savePosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The worker thread runs until it is interrupted and holds the view and its bitmap.
        myview.thread.interrupt();
    }
}
