/*
 * Builds one AlertDialog in the constructor around a vertical LinearLayout filled in a fixed
 * order: first the swatch, then a label and a SeekBar for each colour channel, then the optional
 * stroke label and bar. The rgb array and the alpha field are the shared state. Each channel
 * slider writes its own slot and repaints the swatch from getColor, and OK reads the same array.
 * show only displays the dialog that was already built.
 */
package com.cytevo.spiral2.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour picker: red, green and blue sliders under a swatch that shows the choice and, with
 * strokePicker, a stroke slider from 0 (thinnest) up. OK hands both to the listener; Cancel
 * changes nothing. Without alpha the colour picked is opaque.
 */
public class AmbilWarnaDialog {

    /**
     * Callbacks fired by the two dialog buttons; a dismiss without pressing either button calls
     * neither.
     */
    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color, int stroke);
    }

    static final String[] CHANNELS = {"Red", "Green", "Blue"};

    final AlertDialog dialog;
    final LinearLayout layout;
    final View swatch;
    final int alpha;
    final int[] rgb;

    public AmbilWarnaDialog(Context context, int color, boolean strokePicker, boolean alpha, final int stroke, final OnAmbilWarnaListener listener) {
        // When alpha is true, the incoming alpha is kept unchanged, since no slider edits it. For
        // example, 0x80FF0000 with alpha false comes back as 0xFFFF0000 on OK.
        this.alpha = alpha ? Color.alpha(color) : 255;
        rgb = new int[]{Color.red(color), Color.green(color), Color.blue(color)};

        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new View(context);
        swatch.setBackgroundColor(getColor());
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 120);

        // The index is copied into a final local because each listener outlives the loop. Every
        // channel bar runs 0 to 255.
        for (int i = 0; i < 3; i++) {
            final int channel = i;
            slider(CHANNELS[i], 255, rgb[i]).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    rgb[channel] = progress;
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Created after the channel bars because slider appends to the layout, which makes this
        // bar child 8. Its range is 0 to 20, and a larger incoming stroke is clamped by SeekBar.
        final SeekBar strokeBar = strokePicker ? slider("Stroke", 20, stroke) : null;

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Without a stroke bar, the caller's stroke is passed back unchanged.
                        listener.onOk(AmbilWarnaDialog.this, getColor(), strokeBar == null ? stroke : strokeBar.getProgress());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .create();
    }

    /**
     * Adds a label and then a bar, so calling order fixes the child order: swatch at 0, then label
     * and bar pairs, which puts bar k at index 2 + 2k.
     */
    SeekBar slider(String name, int max, int progress) {
        TextView label = new TextView(layout.getContext());
        label.setText(name);
        layout.addView(label);
        SeekBar bar = new SeekBar(layout.getContext());
        bar.setMax(max);
        bar.setProgress(progress);
        layout.addView(bar);
        return bar;
    }

    /**
     * Recomputed on every call from the current slider values, so OK returns what the swatch shows
     * at that moment.
     */
    int getColor() {
        return Color.argb(alpha, rgb[0], rgb[1], rgb[2]);
    }

    public void show() {
        dialog.show();
    }
}
