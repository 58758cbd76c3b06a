/*
 * Runs as its own activity on top of whatever started it. Its whole screen is built in code as one
 * TextView, not from a layout. The default preferences are read once in onCreate, and that same
 * instance is later written by the click listener.
 */
package com.cytevo.spiral2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the help over the main screen while "RanBefore" is false; a touch closes it and sets
 * "RanBefore". When it is already set, the overlay closes at once.
 */
public class HelpOverlay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final so that the anonymous click listener below can write through this same preferences
        // object.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("RanBefore", false)) {
            // The return is needed because finish only schedules the close. Without it the help
            // view would still be built and set on the closing activity.
            finish();
            return;
        }

        TextView help = new TextView(this);
        help.setText("Two triangles: settings (R, r, d, speed, background)\n"
                + "Sliders: back to editing the curve\n"
                + "Colour dot: pen colour and stroke\n"
                + "Disk: save the drawing\n"
                + "Four squares: saved drawings\n"
                + "X: erase the drawing\n"
                + "Circles: show or hide the guide circles\n"
                + "Play: draw, pause, go on\n\n"
                + "Drag R, r and d to change the big circle, the small circle and the pen.\n"
                + "Drag the small circle round the big one to draw by hand.\n\n"
                + "Touch to close");
        help.setTextColor(Color.WHITE);
        // An ARGB literal: black with alpha 0xC0 (192 of 255), so the main screen stays faintly
        // visible beneath the text.
        help.setBackgroundColor(0xC0000000);
        help.setGravity(Gravity.CENTER);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor e = preferences.edit();
                e.putBoolean("RanBefore", true);
                // commit writes synchronously, so the flag is stored before the activity finishes.
                e.commit();
                finish();
            }
        });
        setContentView(help);
    }
}
