/*
 * Drives the real MainActivity under Robolectric with native graphics, so drawnAt and pixels read
 * actually rendered pixels. Each test gets a fresh activity from start, and end stops the view's
 * worker thread so it can't run into the next test. Every touch or click is followed by idling the
 * main looper, so queued work settles before the asserts. Timing tests sleep on the test thread
 * while the worker draws. Taps aim at the view's own coordinate fields rather than at fixed
 * pixels.
 */
package com.cytevo.spiral2;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.cytevo.spiral2.pagerview.ImagePagerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job through MainActivity as the app joins it: touches on the view, clicks on the pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpiralTest {

    /**
     * Kept so that a test can replay pause, stop and destroy, then call start again to check what
     * survives a restart.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Spirograph view;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Read from the static field that onCreate assigns, so after a restart start must run
        // again to pick up the new view.
        view = MainActivity.myview;
    }

    @After
    public void end() throws InterruptedException {
        // The paid flag is static, so a paid state set by one test would otherwise carry into the
        // next.
        BillingClient.setPaid(false);
        // The worker thread spins while paused: end it as onDestroy does.
        view.thread.interrupt();
        // A bounded join, so a thread that ignores the interrupt can't hang the suite.
        view.thread.join(1000);
    }

    void touch(int action, double x, double y) {
        // Sent to the view directly rather than through the window, so only the view's own code
        // decides what was hit.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
        // Runs whatever the event queued on the main looper, such as a dialog or a started
        // activity, before the next step.
        idle();
    }

    void tap(double x, double y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void press(int id, int action) {
        // A raw event instead of a click, because the steppers react to press and release, and a
        // held DOWN starts their repeat.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void openSettings() {
        // Three menu radii above the menu button. The same tap hides the pages again when they are
        // showing.
        tap(view.menu_x, view.menu_y - 3 * view.menu_r);
    }

    void draw(long millis) throws InterruptedException {
        // Drawing happens on the worker thread, so the sleep is what gives it time to advance.
        tap(view.go_x, view.go_y);
        Thread.sleep(millis);
    }

    /** Whether anything is drawn on screen within a pixel of (x, y). */
    boolean drawnAt(double x, double y) {
        // A fresh ARGB_8888 bitmap starts fully transparent, so any pixel with alpha above 0 was
        // painted by the view.
        Bitmap screen = Bitmap.createBitmap(view.scrWidth, view.scrHeight, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // Checks the 3x3 block around the point so a one-pixel rounding of an edge doesn't fail
        // the check. The point must lie at least one pixel inside the screen, or getPixel throws.
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (Color.alpha(screen.getPixel((int) x + i, (int) y + j)) != 0) return true;
            }
        }
        return false;
    }

    static int[] pixels(Bitmap bitmap) {
        // One int per pixel, row after row. The stride equals the width, so rows pack with no gap.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    Intent nextStarted() {
        // Removes and returns the oldest started intent not yet read. Tests call it once to
        // discard the help start before looking for their own.
        return shadowOf(activity).getNextStartedActivity();
    }

    AlertDialog dialog() {
        // Null when no alert dialog has been shown in this test, which eraseAndSaveWaitForADrawing
        // relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Red, green, blue and, with the stroke picker, stroke sliders of the colour dialog. */
    SeekBar slider(int index) {
        // Each bar follows its label after the swatch, so red is child 2, green 4, blue 6 and
        // stroke 8.
        return (SeekBar) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(2 + 2 * index);
    }

    void pick(int color) {
        // setProgress fires the change listener even though the change is not from the user, so
        // the swatch and rgb follow these calls. A value equal to the current one fires nothing.
        slider(0).setProgress(Color.red(color));
        slider(1).setProgress(Color.green(color));
        slider(2).setProgress(Color.blue(color));
    }

    void pickBackground(int color) {
        openSettings();
        click(R.id.colorBackground);
        pick(color);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    File[] saved() {
        // Maps the null that listFiles returns for a missing folder to an empty array, so counts
        // read 0 before the first save.
        File[] files = new File(activity.getExternalFilesDir(null), "SpiralSpirograph").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void startsInEditorModeWithHelp() {
        // MainActivity inserts the view at index 0, beneath the layout's other children.
        assertSame(view, ((ViewGroup) activity.findViewById(R.id.main)).getChildAt(0));
        assertEquals("menu", view.sel);
        assertEquals("r1", view.menusel);
        assertTrue(drawnAt(view.center1x - view.r1 - view.menu_r, view.center1y));
        assertTrue(drawnAt(view.menu_x - view.menu_r, view.menu_y));
        assertEquals(View.GONE, activity.findViewById(R.id.settings).getVisibility());
        // The help activity is started on every launch, and HelpOverlay itself decides whether to
        // close, so this intent is always queued.
        assertEquals(HelpOverlay.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void draggingTheRHandleEditsTheCurve() {
        double r1 = view.r1;
        // The DOWN lands exactly on the r1 handle, and the 20 px move to the right lowers r1 by
        // 20; for example, 300 becomes 280.
        touch(MotionEvent.ACTION_DOWN, view.center1x - r1, view.center1y);
        touch(MotionEvent.ACTION_MOVE, view.center1x - r1 + 20, view.center1y);
        touch(MotionEvent.ACTION_UP, view.center1x - r1 + 20, view.center1y);
        assertEquals(r1 - 20, view.r1, 0.01);
        // x must be recomputed on the move. With r1 280, r2 100 and d 50, it would be 230.
        assertEquals(view.r1 - view.r2 + view.d, view.x, 0.01);
        assertTrue(drawnAt(view.center1x - view.r1 - view.menu_r, view.center1y));
    }

    @Test
    public void aTouchPicksTheNearestHandle() {
        // Each of the first three taps lands exactly on one handle. The last one, near the top
        // edge above the centre, must also give r1.
        tap(view.center2x - view.r2, view.center2y);
        assertEquals("r2", view.menusel);
        tap(view.center1x + view.x, view.center1y);
        assertEquals("d", view.menusel);
        tap(view.center1x - view.r1, view.center1y);
        assertEquals("r1", view.menusel);
        tap(view.center1x, view.menu_r);
        assertEquals("r1", view.menusel);
    }

    @Test
    public void goDrawsPausesAndResumes() throws InterruptedException {
        // 100 ms lets the worker move step past 0.
        draw(100);
        assertEquals("go", view.sel);
        assertTrue(view.step > 0);
        tap(view.go_x, view.go_y);
        assertEquals("pause", view.sel);
        // The short sleep lets a pass already under way finish before the count is read. After
        // that the count must hold still for 50 ms.
        Thread.sleep(20);
        int step = view.step;
        Thread.sleep(50);
        assertEquals(step, view.step);
        // Pausing keeps the bitmap, so what was drawn is still there.
        assertTrue(Arrays.stream(pixels(view.bitmap)).anyMatch(pixel -> pixel != 0));
        // Tapping go while paused must resume from the kept step rather than restart, so step must
        // grow past the saved count.
        draw(50);
        assertTrue(view.step > step);
    }

    @Test
    public void draggingTheSmallCircleDrawsForwardOnly() {
        touch(MotionEvent.ACTION_DOWN, view.center2x, view.center2y);
        // Degrees around the big circle. step is expected to equal the whole degrees of the
        // furthest angle reached so far: 30 after 30.5, still 30 when the drag goes back to 20.5,
        // then 45.
        for (double angle : new double[]{10.5, 30.5, 20.5, 45.5}) {
            double radian = Math.toRadians(angle);
            touch(MotionEvent.ACTION_MOVE, view.center1x + view.r1 * Math.cos(radian), view.center1y + view.r1 * Math.sin(radian));
            if (angle == 20.5) assertEquals(30, view.step);
        }
        // Where the UP lands plays no part here. Releasing must leave the drawing paused, with
        // save and erase both enabled.
        touch(MotionEvent.ACTION_UP, 0, 0);
        assertEquals(45, view.step);
        assertEquals("pause", view.sel);
        assertTrue(view.canSave && view.canErase);
    }

    @Test
    public void toolsToggleShowsAndHidesTheCircles() throws InterruptedException {
        draw(20);
        // abs keeps the point on the circle's left side whichever sign r1 has.
        double left = view.center1x - Math.abs(view.r1);
        assertTrue(drawnAt(left, view.center1y));
        // The tools button toggles, so a second tap brings the circles back.
        tap(view.tools_x, view.tools_y);
        assertFalse(drawnAt(left, view.center1y));
        tap(view.tools_x, view.tools_y);
        assertTrue(drawnAt(left, view.center1y));
    }

    @Test
    public void eraseAndSaveWaitForADrawing() {
        // Before anything is drawn, erase must show no confirm dialog and save must write no file.
        tap(view.erase_x, view.erase_y);
        assertNull(dialog());
        tap(view.save_x, view.save_y);
        assertEquals(0, saved().length);
    }

    @Test
    public void eraseAsksFirst() throws InterruptedException {
        draw(50);
        // This second go tap pauses the drawing, so the same bitmap object can be compared before
        // and after the dialog.
        tap(view.go_x, view.go_y);
        Bitmap drawing = view.bitmap;
        tap(view.erase_x, view.erase_y);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Cancel must keep the very same bitmap object. OK must replace it and turn erase and save
        // off.
        assertSame(drawing, view.bitmap);
        tap(view.erase_x, view.erase_y);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(drawing, view.bitmap);
        assertFalse(view.canErase || view.canSave);
    }

    @Test
    public void penTakesTheColourAndStrokePicked() throws InterruptedException {
        tap(view.color_x, view.color_y);
        pick(Color.BLUE);
        // The stroke bar runs 0 to 20, so 6 is in range.
        slider(3).setProgress(6);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.BLUE, view.mSelectedColor);
        assertEquals(6, view.mSelectedStroke);
        draw(100);
        tap(view.go_x, view.go_y);
        // Waits after pausing so the worker's current pass ends before the bitmap is read.
        Thread.sleep(20);
        // An exact match with opaque blue is required, not merely any painted pixel.
        assertTrue(Arrays.stream(pixels(view.bitmap)).anyMatch(pixel -> pixel == Color.BLUE));
        assertEquals(6, view.paintRed.getStrokeWidth(), 0);
    }

    @Test
    public void cancelledColourDialogChangesNothing() {
        tap(view.color_x, view.color_y);
        pick(Color.BLUE);
        slider(3).setProgress(6);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The view's starting pen: colour rgb(255, 0, 0) and stroke 1.
        assertEquals(Color.rgb(255, 0, 0), view.mSelectedColor);
        assertEquals(1, view.mSelectedStroke);
    }

    @Test
    public void saveWritesTheDrawingAndPauses() throws InterruptedException {
        draw(50);
        tap(view.save_x, view.save_y);
        File[] files = saved();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("spiro\\d{6}_\\d{6}\\.png"));
        // The toast text must match exactly, including the space before the exclamation mark.
        assertEquals("Spirograph Saved !", ShadowToast.getTextOfLatestToast());
        assertEquals("pause", view.sel);
        // Saving must pause the drawing and turn save off until something new is drawn.
        assertFalse(view.canSave);
    }

    @Test
    public void galleryShowsEachSavedDrawing() throws InterruptedException {
        draw(50);
        tap(view.save_x, view.save_y);
        // draw resumes after the pause the first save caused, so the second save has new work, and
        // two files are expected afterwards.
        draw(1100);
        tap(view.save_x, view.save_y);
        // Discards the help start so the next intent read is the gallery's.
        nextStarted();
        // The gallery button is reached at mid-width on the menu row.
        tap(view.scrWidth / 2, view.menu_y);
        // Built from the intent the tap started, so the gallery lists the files just written.
        ImagePagerView gallery = Robolectric.buildActivity(ImagePagerView.class, nextStarted()).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        for (int page = 0; page < 2; page++) {
            pager.setCurrentItem(page, false);
            idle();
            // Treats child k as page k, which holds while both pages are created in order when the
            // pager is set up.
            assertNotNull(((ImageView) pager.getChildAt(page)).getDrawable());
        }
    }

    @Test
    public void emptyGallerySaysSo() {
        nextStarted();
        tap(view.scrWidth / 2, view.menu_y);
        ImagePagerView gallery = Robolectric.buildActivity(ImagePagerView.class, nextStarted()).setup().get();
        TextView empty = (TextView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("No saved drawings yet", empty.getText().toString());
    }

    @Test
    public void closingTheAppEndsTheDrawing() throws InterruptedException {
        draw(20);
        // A full teardown runs onDestroy, whose interrupt must end the worker within the one
        // second that join allows.
        controller.pause().stop().destroy();
        view.thread.join(1000);
        assertFalse(view.thread.isAlive());
    }

    @Test
    public void menuButtonReturnsToTheEditor() throws InterruptedException {
        draw(20);
        // The menu button leaves drawing and resets the chosen handle to r1.
        tap(view.menu_x, view.menu_y);
        assertEquals("menu", view.sel);
        assertEquals("r1", view.menusel);
    }

    @Test
    public void settingsButtonShowsStepperPages() {
        View settings = activity.findViewById(R.id.settings);
        openSettings();
        assertEquals(View.VISIBLE, settings.getVisibility());
        // Whole values are read because each stepper moves by whole units and its label shows an
        // integer.
        int r1 = (int) view.r1, d = (int) view.d;
        // One DOWN makes a single step. idle runs only tasks due now, so no repeat fires.
        press(R.id.minr1, MotionEvent.ACTION_DOWN);
        press(R.id.plusd, MotionEvent.ACTION_DOWN);
        assertEquals(r1 - 1, view.r1, 0);
        assertEquals(d + 1, view.d, 0);
        // The label shows r1 with no decimal part, for example 279 for 279.0.
        assertEquals("" + (r1 - 1), text(R.id.r1));
        openSettings();
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    public void speedHasThreeLevelsWithEndButtonsDisabled() {
        openSettings();
        // Levels 1 to 3, as the asserts below read: delay is 5 at level 1, 1 at level 2 and 0 at
        // level 3.
        assertEquals("1", text(R.id.sp));
        assertFalse(activity.findViewById(R.id.minsp).isEnabled());
        press(R.id.plussp, MotionEvent.ACTION_DOWN);
        assertEquals(1, view.delay);
        press(R.id.plussp, MotionEvent.ACTION_DOWN);
        assertEquals("3", text(R.id.sp));
        assertEquals(0, view.delay);
        // The stored speed holds the delay, 0 here, not the level. The default of 5 would show
        // that nothing was written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("speed", 5));
        assertFalse(activity.findViewById(R.id.plussp).isEnabled());
        press(R.id.minsp, MotionEvent.ACTION_DOWN);
        press(R.id.minsp, MotionEvent.ACTION_DOWN);
        assertEquals(5, view.delay);
        // A hold stops at the end level, where the disabled button gets no release.
        press(R.id.plussp, MotionEvent.ACTION_DOWN);
        // Two seconds of looper time would allow many repeats if the hold went on, yet the level
        // must stay at its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("3", text(R.id.sp));
        press(R.id.minsp, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1", text(R.id.sp));
    }

    @Test
    public void holdingAStepperRepeatsWithGrowingSteps() {
        openSettings();
        press(R.id.plusr1, MotionEvent.ACTION_DOWN);
        List<Integer> steps = new ArrayList<>();
        double last = view.r1;
        for (int i = 0; i < 40; i++) {
            // Samples every 50 ms of looper time and records only when r1 moved, so the list holds
            // the size of each repeat step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (view.r1 != last) steps.add((int) (view.r1 - last));
            last = view.r1;
        }
        // The step doubles after every eight repeats: eight 1s, eight 2s, eight 4s, then 8.
        Integer[] expected = {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 8};
        assertArrayEquals(expected, steps.subList(0, expected.length).toArray());
        // Releasing must stop the repeat: half a second later r1 must not have moved.
        press(R.id.plusr1, MotionEvent.ACTION_UP);
        last = view.r1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(last, view.r1, 0);
    }

    @Test
    public void backgroundColourIsKept() {
        pickBackground(Color.rgb(25, 25, 25));
        assertEquals(Color.rgb(25, 25, 25), view.background);
        // A dark enough background turns the icon paint white.
        assertEquals(Color.WHITE, view.paint.getColor());
        // Destroy and start build a new activity and view, so the colour must come back from
        // storage.
        controller.pause().stop().destroy();
        start();
        assertEquals(Color.rgb(25, 25, 25), MainActivity.myview.background);
        assertEquals(Color.WHITE, MainActivity.myview.paint.getColor());
    }

    @Test
    public void onlyAVeryDarkBackgroundTurnsTheIconsWhite() {
        // rgb(26, 26, 26) keeps the icons black while rgb(25, 25, 25) counts as dark, so the line
        // falls between the two.
        pickBackground(Color.rgb(26, 26, 26));
        assertEquals(Color.BLACK, view.paint.getColor());
        assertTrue(view.isColorDark(Color.rgb(25, 25, 25)));
        assertFalse(view.isColorDark(Color.BLUE));
    }

    @Test
    public void removeAdsUnpaidChangesNothing() {
        openSettings();
        // Unpaid, so the preference keeps its default of true and the button stays visible.
        click(R.id.no_ads);
        assertEquals("Remove ads is not bought", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showads", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_ads).getVisibility());
    }

    @Test
    public void removeAdsPaidHidesTheButton() {
        // Paid for this test only; end resets the flag.
        BillingClient.setPaid(true);
        openSettings();
        click(R.id.no_ads);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showads", true));
        assertEquals(View.GONE, activity.findViewById(R.id.no_ads).getVisibility());
        // Closing and reopening builds new pages, and the button must stay hidden on them too.
        openSettings();
        openSettings();
        assertEquals(View.GONE, activity.findViewById(R.id.no_ads).getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() {
        openSettings();
        click(R.id.about);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Spiral v1.4"));
    }

    @Test
    public void reviewOpensTheStorePage() {
        nextStarted();
        openSettings();
        click(R.id.review);
        Intent review = nextStarted();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.cytevo.spiral2", review.getDataString());
    }

    @Test
    public void helpShowsOnFirstLaunchAndFromItsButton() {
        // The first launch's help intent. It must stay open until touched, and the touch must
        // close it.
        HelpOverlay help = Robolectric.buildActivity(HelpOverlay.class, nextStarted()).setup().get();
        assertFalse(help.isFinishing());
        ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(help.isFinishing());
        controller.pause().stop().destroy();
        start();
        // Once the flag is stored, the help started by a new launch finishes at once.
        assertTrue(Robolectric.buildActivity(HelpOverlay.class, nextStarted()).setup().get().isFinishing());
        openSettings();
        ((ViewPager) activity.findViewById(R.id.settings)).setCurrentItem(1);
        click(R.id.help);
        assertFalse(Robolectric.buildActivity(HelpOverlay.class, nextStarted()).setup().get().isFinishing());
    }

    @Test
    public void positionAndSpeedAreBackOnTheNextStart() {
        double r1 = view.r1;
        touch(MotionEvent.ACTION_DOWN, view.center1x - r1, view.center1y);
        // No UP follows the move, so the position must still be saved, here by onPause.
        touch(MotionEvent.ACTION_MOVE, view.center1x - r1 + 30, view.center1y);
        openSettings();
        // One press moves speed to level 2, which is delay 1.
        press(R.id.plussp, MotionEvent.ACTION_DOWN);
        controller.pause().stop().destroy();
        start();
        // Compared with delta 0 against the whole part, so the position comes back without its
        // fraction.
        assertEquals((int) r1 - 30, view.r1, 0);
        assertEquals(1, view.delay);
    }
}
