/*
 * Builds one of two settings pages and ties its controls to the drawing view held in
 * MainActivity.myview. Page 0 shows r1, r2, d and a speed level, each with minus and plus buttons.
 * A tap steps a value once, and holding the button keeps stepping through RptUpdater on a Handler.
 * The listeners, RptUpdater and the step methods share the fields active, timer and the two auto
 * flags. Each step writes the new value to the view, recalculates it and redraws it. Speed and
 * background colour are saved to the default SharedPreferences, and the other page offers about,
 * review and help actions.
 */
package com.cytevo.spiral2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.cytevo.spiral2.ambilwarna.AmbilWarnaDialog;

public class MyFragment extends Fragment {

    /**
     * Read once in onCreateView to pick the layout, so changing it later has no effect on a view
     * that already exists.
     */
    int page;
    /**
     * Kept as fields, unlike the other buttons, because increment and decrement enable and disable
     * them at the two speed end levels.
     */
    Button minsp, plussp;

    public static MyFragment newInstance() {
        return new MyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;
        // Page 0 builds the drawing controls; any other page builds the about/review/help page.
        // setPage must set the page before the view is created.
        if (page==0) {
            view = inflater.inflate(R.layout.setting1, container, false);

            Button minr1, minr2, mind, plusr1, plusr2, plusd;
            minr1 = view.findViewById(R.id.minr1);
            minr2 = view.findViewById(R.id.minr2);
            mind = view.findViewById(R.id.mind);
            minsp = view.findViewById(R.id.minsp);
            plusr1 = view.findViewById(R.id.plusr1);
            plusr2 = view.findViewById(R.id.plusr2);
            plusd = view.findViewById(R.id.plusd);
            plussp = view.findViewById(R.id.plussp);

            // The int casts drop any fractional part of the view's values, and every later step
            // writes these whole numbers back to the view.
            mValuer1 = (int) MainActivity.myview.r1;
            mValuer2 = (int) MainActivity.myview.r2;
            mValued = (int) MainActivity.myview.d;

            r1 = view.findViewById(R.id.r1);
            r2 = view.findViewById(R.id.r2);
            d = view.findViewById(R.id.d);
            sp = view.findViewById(R.id.sp);

            // The stored value is a delay: 5 maps to level 1, 1 to level 2, and anything else,
            // including 0, to level 3. For example, an unset preference reads as 5, so the page
            // opens at level 1 with minus disabled.
            int readspeed = readSpeed();
            if (readspeed==5) {
                mValuesp = 1;
                minsp.setEnabled(false);
            } else if (readspeed==1) {
                mValuesp =2 ;
            } else {
                mValuesp = 3;
                plussp.setEnabled(false);
            }

            r1.setText("" + mValuer1);
            r2.setText("" + mValuer2);
            d.setText("" + mValued);
            sp.setText("" + mValuesp);

            // The name passed here becomes active on each press, which is how decrement and
            // increment know which value to change.
            setMinusPlusButtons(minr1, plusr1, "r1");
            setMinusPlusButtons(minr2, plusr2, "r2");
            setMinusPlusButtons(mind, plusd, "d");
            setMinusPlusButtons(minsp, plussp, "sp");

            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.ambilwarna_alphacheckered_tiled);

            color_bg = view.findViewById(R.id.colorBackground);
            color_bg.setBackgroundColor(MainActivity.myview.background);
            color_bg.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // The picker opens on the current background. Only onOk changes anything, and
                    // cancelling leaves the colour, stroke and preferences as they were.
                    AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), MainActivity.myview.background, false, false, 0, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color, int stroke) {
                            MainActivity.myview.background = color;
                            // Stroke turns white only on a very dark, non-zero background;
                            // everything else, including 0, gets opaque black.
                            if (isColorDark(color) && MainActivity.myview.background != 0) {
                                MainActivity.myview.paint.setColor(Color.WHITE);
                            } else {
                                MainActivity.myview.paint.setColor(Color.BLACK);
                            }
                            color_bg.setBackgroundColor(MainActivity.myview.background);
                            // Saves the chosen colour under "background" with apply, after the
                            // view and swatch have been updated.
                            writeBg(color);
                            MainActivity.myview.invalidate();
                        }

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {
                        }
                    });
                    dialog.show();
                }
            });

            no_ads = view.findViewById(R.id.no_ads);
            // Kept final so the click listener can read "showads" again on every click. A missing
            // key counts as true, so the button shows and a click starts the purchase until the
            // flag is stored as false.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (!preferences.getBoolean("showads", true)) {
                no_ads.setVisibility(View.GONE);
            }

            no_ads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (preferences.getBoolean("showads", true)) {
                        MainActivity.myview.bill.purchaseRemoveAds(no_ads);
                    }
                }
            });

        } else {
            view = inflater.inflate(R.layout.setting2, container, false);
            about = view.findViewById(R.id.about);
            about.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A plain dialog with a title and version text and no buttons, which the user
                    // dismisses by touching outside or pressing back.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("About");
                    builder.setMessage("Spiral v1.4\n\nDeveloped by Example Labs. 2016 - 2020.");
                    builder.create().show();
                }
            });

            review = view.findViewById(R.id.review);
            review.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The review URL is handed to whatever activity handles ACTION_VIEW for it.
                    Intent rev = new Intent(Intent.ACTION_VIEW);
                    rev.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cytevo.spiral2"));
                    startActivity(rev);
                }
            });

            help = view.findViewById(R.id.help);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor e = sharedPreferences.edit();
                    // commit writes synchronously, so the cleared "RanBefore" flag is stored
                    // before HelpOverlay is started.
                    e.putBoolean("RanBefore", false);
                    e.commit();
                    Intent intent = new Intent(getContext(), HelpOverlay.class);
                    startActivity(intent);
                }
            });

        }

        return view;
    }

    Button help;
    public void setPage(int page) {
        this.page=page;
    }

    /**
     * Counts RptUpdater runs during the current hold. It sets the step size and is reset to 0 when
     * the held button is released.
     */
    int timer;
    Button color_bg;
    EditText r1,r2,d,sp;
    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment, so
     * RptUpdater runs there and can update the views.
     */
    private Handler repeatUpdateHandler = new Handler();
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Milliseconds between repeated steps, so a hold gives about 20 steps a second.
     */
    int REP_DELAY = 50;
    int mValuer1, mValuer2, mValued, mValuesp;
    /**
     * Holds "r1", "r2", "d" or "sp" and stays null until the first ACTION_DOWN on a stepper.
     */
    String active;
    Button no_ads;
    Button about;
    Button review;

    // Repeats the step while a button is held; the step grows the longer it is held.
    class RptUpdater implements Runnable {
        public void run() {
            int unit;
            // Runs 0–7 step by 1, runs 8–15 by 2, runs 16–23 by 4, and later runs by 8. At 50 ms
            // per run, each tier lasts about 0.4 s, so after about 1.2 s a held r1 moves 8 per
            // step.
            if (timer < 24) {
                if (timer >= 16) {
                    unit = 4;
                } else if (timer >= 8) {
                    unit = 2;
                } else {
                    unit = 1;
                }
            } else {
                unit = 8;
            }

            // A new runnable is posted only while a flag is set, so clearing the flag on release
            // ends the chain at the next run.
            if (mAutoIncrement) {
                increment(unit);
                repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
            } else if (mAutoDecrement) {
                decrement(unit);
                repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
            }
            timer += 1;
        }
    }

    private void setMinusPlusButtons(Button minus, Button plus, final String name) {
        minus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A release only matters while auto-repeat is on, so the UP of a short tap is
                // ignored. ACTION_DOWN steps once straight away, and a long press then adds
                // repeats on top of that first step.
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                        && mAutoDecrement) {
                    mAutoDecrement = false;
                    timer = 0;
                } else if (event.getAction()==MotionEvent.ACTION_DOWN){
                    active = name;
                    decrement(1);
                }
                // Returning false lets the button keep handling the gesture, which is what lets
                // its long-click listener fire.
                return false;
            }
        });
        minus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAutoDecrement = true;
                // post runs the first repeat at once, with timer starting from 0 after the
                // previous release reset it.
                repeatUpdateHandler.post(new RptUpdater());
                return false;
            }
        });


        plus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                        && mAutoIncrement) {
                    mAutoIncrement = false;
                    timer = 0;
                } else if (event.getAction()==MotionEvent.ACTION_DOWN){
                    active = name;
                    increment(1);
                }
                return false;
            }
        });
        plus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAutoIncrement = true;
                repeatUpdateHandler.post(new RptUpdater());
                return false;
            }
        });

    }

    public void decrement(int unit) {
        // The branches change only the named value, and no bound is applied here, so a hold can
        // drive r1, r2 or d below zero. menusel records which parameter was last changed on the
        // shared view.
        if (active.equalsIgnoreCase("r1")) {
            mValuer1 -= unit;
            MainActivity.myview.menusel = "r1";
            MainActivity.myview.r1 = mValuer1;
            r1.setText("" + mValuer1);
        } else if (active.equalsIgnoreCase("r2")) {
            mValuer2 -= unit;
            MainActivity.myview.menusel = "r2";
            MainActivity.myview.r2 = mValuer2;
            r2.setText("" + mValuer2);
        } else if (active.equalsIgnoreCase("d")) {
            mValued -= unit;
            MainActivity.myview.menusel = "d";
            MainActivity.myview.d = mValued;
            d.setText("" + mValued);
        } else {
            // Speed always steps by one regardless of unit. Levels 2 and 1 write delays 1 and 5;
            // stepping down always re-enables plus. A disabled button gets no release, so the
            // hold ends at the end level.
            mValuesp--;
            plussp.setEnabled(true);
            if (mValuesp ==2) {
                MainActivity.myview.delay = 1;
                writeSpeed(1);
            } else if (mValuesp ==1) {
                MainActivity.myview.delay = 5;
                writeSpeed(5);
                minsp.setEnabled(false);
                mAutoDecrement = false;
            }
            sp.setText("" + mValuesp);
        }
        // The view is recalculated before invalidate, so the redraw uses the new parameters; this
        // also happens after speed steps.
        MainActivity.myview.recalc();
        MainActivity.myview.invalidate();
    }

    public void increment(int unit) {
        // Mirrors decrement branch by branch, adding unit instead of subtracting it.
        if (active.equalsIgnoreCase("r1")) {
            mValuer1 += unit;
            MainActivity.myview.menusel = "r1";
            MainActivity.myview.r1 = mValuer1;
            r1.setText("" + mValuer1);
        } else if (active.equalsIgnoreCase("r2")) {
            mValuer2 += unit;
            MainActivity.myview.menusel = "r2";
            MainActivity.myview.r2 = mValuer2;
            r2.setText("" + mValuer2);
        } else if (active.equalsIgnoreCase("d")) {
            mValued += unit;
            MainActivity.myview.menusel = "d";
            MainActivity.myview.d = mValued;
            d.setText("" + mValued);
        } else {
            // Speed steps by one, as in decrement; levels 2 and 3 write delays 1 and 0, and level
            // 3 disables plus and ends a hold.
            mValuesp++;
            minsp.setEnabled(true);
            if (mValuesp ==2) {
                MainActivity.myview.delay = 1;
                writeSpeed(1);
            } else if (mValuesp ==3) {
                MainActivity.myview.delay = 0;
                writeSpeed(0);
                plussp.setEnabled(false);
                mAutoIncrement = false;
            }
            sp.setText("" + mValuesp);
        }
        MainActivity.myview.recalc();
        MainActivity.myview.invalidate();
    }

    private int readSpeed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to 5 when no speed has been saved, which onCreateView shows as level 1.
        return sharedPreferences.getInt("speed", 5);
    }

    public void writeSpeed(int speed) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("speed", speed);
        // apply saves in the background, unlike the synchronous commit used for the help flag.
        editor.apply();
    }

    public void writeBg(int background) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("background", background);
        editor.apply();
    }

    public boolean isColorDark(int color) {
        // Brightness uses the weights 0.299, 0.587 and 0.114 for red, green and blue, and alpha is
        // ignored. Grey (25,25,25) gives darkness ≈0.902, which counts as dark, while (30,30,30)
        // gives ≈0.882, which counts as light. So only colours with a weighted brightness of about
        // 25.5 or less count as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.9) {
            return false; // It's a light color
        } else
            return true; // It's a dark color
    }
}
