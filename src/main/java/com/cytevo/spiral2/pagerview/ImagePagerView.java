/*
 * Lists the app's SpiralSpirograph folder once in onCreate, sorts the files, and hands the array
 * to an anonymous PagerAdapter. The adapter decodes a file only when the pager builds that page.
 * destroyItem detaches pages the pager drops, so decoded images live only in the views the pager
 * keeps.
 */
package com.cytevo.spiral2.pagerview;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.Arrays;

/**
 * The gallery: the drawings saved under SpiralSpirograph/, one a page.
 */
public class ImagePagerView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final File[] files = new File(getExternalFilesDir(null) + "/SpiralSpirograph/").listFiles();
        // listFiles gives null when the folder doesn't exist or can't be read, for example before
        // anything has been saved. That case shows the same message as an empty folder.
        if (files == null || files.length == 0) {
            TextView empty = new TextView(this);
            empty.setText("No saved drawings yet");
            empty.setGravity(Gravity.CENTER);
            setContentView(empty);
            return;
        }
        // File compares by path name, so pages appear in lexicographic order of their names.
        Arrays.sort(files);

        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return files.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so identity comparison
                // is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ImagePagerView.this);
                // decodeFile returns null for a file it cannot decode, which leaves that page
                // blank instead of throwing.
                image.setImageBitmap(BitmapFactory.decodeFile(files[position].getPath()));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
