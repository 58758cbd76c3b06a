/*
 * Draws a spirograph (hypotrochoid) curve: a pen at distance d from the centre of a circle of
 * radius r2 that rolls inside a fixed circle of radius r1. The curve is accumulated in an
 * offscreen bitmap, and onDraw copies that bitmap to the screen with overlays. The string fields
 * sel, menusel and moveoper act as a small state machine. Touch handlers set them, a background
 * thread and manual drags advance step through calcNextStep, and onDraw picks its layout from
 * them. init must run after scrWidth and scrHeight are set, because it creates the bitmap and the
 * button layout that every other path uses. r1, r2 and d persist through default SharedPreferences
 * via savePosition, and init reads them back.
 */
package com.cytevo.spiral2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.cytevo.spiral2.ambilwarna.AmbilWarnaDialog;
import com.cytevo.spiral2.pagerview.ImagePagerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class Spirograph extends View {

    /**
     * Gate the erase and save buttons, which are ignored and drawn faint while false. Pressing Go
     * or dragging the pen manually sets both; erasing clears both; a successful save clears
     * canSave.
     */
    boolean canErase,canSave;
    /**
     * drawtools toggles the circle-and-arm overlay in the go/pause views. manual is set when a
     * touch starts within 1.25 times r2 of the small circle's centre, and lets an ACTION_MOVE
     * advance the pen by hand.
     */
    boolean drawtools = true,manual=false;
    /**
     * Must be assigned by the caller before init, which sizes the bitmap and derives every radius
     * and button position from these.
     */
    public int scrWidth;
    public int scrHeight;
    /**
     * Starts as red to match paintRed, and is passed to the colour dialog as its initial value.
     */
    int mSelectedColor=Color.rgb(255, 0, 0);
    int mSelectedStroke=1;
    /**
     * paintRed and paintRed2 are the pen, and the dialog's onOk changes them. The other paints are
     * for the preview, the overlays and the toolbar.
     */
    Paint paint = new Paint(), paintBack = new Paint(), paintBack2 = new Paint(), paintBlue = new Paint(), paintEdit = new Paint(), paintLable = new Paint();
    Paint paintRed = new Paint(),paintRed2 = new Paint(),paintRedSelection = new Paint(),paintWhite = new Paint();
    /**
     * prevX and prevY stay zero until the first touch, and onDraw uses that to pin touchX and
     * touchY to the small circle's centre.
     */
    float prevX = 0, prevY = 0, touchX, touchY,touchedX = 0, touchedY = 0;
    /**
     * Toolbar centres, the button radius menu_r and the icon scale mscl, all computed once in init
     * from the screen size.
     */
    float tools_x,tools_y,go_x,go_y,menu_x,menu_y,menu_r,mscl,color_x,color_y, save_x, save_y,erase_x, erase_y;
    /**
     * Transparent ARGB layer that collects the drawn curve. The background colour is painted under
     * it at draw time and at save time.
     */
    Bitmap bitmap;
    /**
     * Stays 1 until the worker thread is started, so the single Thread object is started once; a
     * second start would throw IllegalThreadStateException.
     */
    int first=1;
    int radius;
    /**
     * Background colour read from preferences, where 0 means nothing stored.
     */
    int background=0;
    /**
     * Last pen angle in whole degrees, compared with the finger's angle during a manual drag. When
     * an increment reaches 359 it is set to -1, so the next increment gives 0 and the cycle is 360
     * long.
     */
    int tempDeg=0;
    /**
     * r1 is the fixed radius, r2 the rolling radius and d the pen's distance from the rolling
     * centre. x and y are the pen offset from center1, and center2 is the rolling circle's centre.
     */
    double r1, r2, d,x,y,center1x,center1y,center2x,center2y;
    // sel and step are shared with the worker thread, which must see each change.
    volatile String sel,menusel,moveoper;

    /**
     * Milliseconds the worker sleeps between automatic steps, from the speed preference, which
     * defaults to 5.
     */
    int delay;
    volatile int step;
    Context context;
    MyBillin bill;

    /**
     * The context must be a MainActivity, because tapping the settings button casts it to one.
     */
    public Spirograph(Context context,MyBillin bill) {
        super(context);
        this.context=context;
        this.bill=bill;
        sel="menu";
        menusel="r1";
        moveoper="";

        paintRed.setColor(Color.RED);
        paintRed.setAntiAlias(true);
        paintRed.setStrokeWidth(1f);
        paintRed.setStyle(Paint.Style.STROKE);
        paintRed.setStrokeCap(Paint.Cap.ROUND);

        paintBlue.setAntiAlias(true);
        paintBlue.setStrokeWidth(1f);
        paintBlue.setStyle(Paint.Style.STROKE);
        paintBlue.setColor(Color.rgb(100, 100, 200));

        paintRedSelection.setColor(Color.RED);
        paintRedSelection.setAntiAlias(true);
        paintRedSelection.setStrokeWidth(2f);
        paintRedSelection.setStyle(Paint.Style.STROKE);

        paintRed2.setColor(Color.RED);
        paintRed2.setAntiAlias(true);
        paintRed2.setStrokeWidth(3f);
        paintRed2.setAlpha(20);
        paintRed2.setStyle(Paint.Style.STROKE);
        paintRed2.setStrokeCap(Paint.Cap.ROUND);

        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0f);
        paint.setStyle(Paint.Style.STROKE);

        paintEdit.setColor(Color.BLACK);
        paintEdit.setAntiAlias(true);
        paintEdit.setStrokeWidth(2f);
        paintEdit.setStyle(Paint.Style.STROKE);

        paintBack.setColor(Color.rgb(100, 100, 100));
        paintBack.setAntiAlias(true);
        paintBack.setStrokeWidth(1f);
        paintBack.setStyle(Paint.Style.STROKE);

        paintBack2.setColor(Color.rgb(100, 100, 100));
        paintBack2.setAntiAlias(true);
        paintBack2.setStrokeWidth(1f);
        paintBack2.setStyle(Paint.Style.STROKE);
        paintBack2.setAlpha(50);

        paintLable.setColor(Color.BLACK);
        paintLable.setAntiAlias(true);
        paintLable.setStrokeWidth(0f);
        paintLable.setTextSize(16f);
        paintLable.setStyle(Paint.Style.STROKE);

        paintWhite.setColor(Color.WHITE);
        paintWhite.setAntiAlias(true);
        paintWhite.setStrokeWidth(0f);
        paintWhite.setTextSize(32f);
        paintWhite.setStyle(Paint.Style.STROKE);

        // readData with any type other than 0 to 3 reads the speed preference.
        delay = readData(5);
        step=0;

    }

    /**
     * Advances the pen to the pose for the current step (in degrees) and draws the segment from
     * the previous pen point into the bitmap. Callers increment step afterwards. Example with
     * r1=300, r2=100, d=50 at step 90: the angle is pi/2 and the pen angle is (200/100)*pi/2 = pi.
     * That gives x = 0 + 50*cos(pi) = -50 and y = 200 - 50*sin(pi) = 200.
     */
    void calcNextStep(){
        // Keep the previous pen point, so the segment joins it to the new one.
        double xn = x;
        double yn = y;

        double Radian = (step * Math.PI) / 180;

        // The rolling circle's centre orbits center1 at distance r1 - r2.
        center2x = center1x + ((r1 - r2) * Math.cos(Radian));
        center2y = center1y + ((r1 - r2) * Math.sin(Radian));

        x = ((r1 - r2) * Math.cos(Radian)) + d * Math.cos(((r1 - r2) * Radian) / r2);
        y = ((r1 - r2) * Math.sin(Radian)) - d * Math.sin(((r1 - r2) * Radian) / r2);

        // The Canvas wraps the shared bitmap, so onDraw sees the new segment on its next pass.
        Canvas canvas = new Canvas(bitmap);

        // Drawn twice: a faint wide stroke first as a halo, then the solid pen stroke on top.
        canvas.drawLine((float) center1x + (float) x, (float) center1y + (float) y, (float) center1x + (float) xn, (float) center1y + (float) yn, paintRed2);
        canvas.drawLine((float) center1x + (float) x, (float) center1y + (float) y, (float) center1x + (float) xn, (float) center1y + (float) yn, paintRed);

    }

    /**
     * Previews the first 900 degrees (two and a half turns) of the curve for the current r1, r2
     * and d, drawn straight onto the view canvas and not into the bitmap. It starts from the
     * step-0 point (r1 - r2 + d, 0). The local x and y hide the fields, so the real pen pose is
     * untouched.
     */
    void drawPatern(Canvas canvas){

        double xn = r1 - r2 + d;
        double yn = 0;
        for (int i = 1; i <= 900; i++) {
            double Radian = i * (Math.PI / 180);
            double x = ((r1 - r2) * Math.cos(Radian)) + d * Math.cos(((r1 - r2) * Radian) / r2);
            double y = ((r1 - r2) * Math.sin(Radian)) - d * Math.sin(((r1 - r2) * Radian) / r2);
            // The colour fades from red toward pale pink along the curve: i/4 runs from 0 at i=1
            // to 225 at i=900.
            paintBlue.setColor(Color.rgb(255, i / 4, i / 4));
            canvas.drawLine((float) center1x + (float) x, (float) center1y + (float) y, (float) center1x + (float) xn, (float) center1y + (float) yn, paintBlue);
            xn = x;
            yn = y;
        }

    }

    /**
     * r1 goes negative when its handle is dragged past the centre, so the absolute value is used
     * as the radius.
     */
    public void drawBigCircle(Canvas canvas,float x,float y, Paint p){
        if(r1>0){
            canvas.drawCircle(x, y, (float) r1, p);
        }else{
            canvas.drawCircle(x, y, (float) -r1, p);
        }
    }

    /**
     * The radius is |r2|; the scale argument does not change it.
     */
    public void drawSmallCircle(Canvas canvas,float x,float y, float scale, Paint p){
        if(r2>0){
            canvas.drawCircle(x, y, (float) r2, p);
        }else{
            canvas.drawCircle(x, y, (float) -r2, p);
        }
    }

    /**
     * Paints the bottom toolbar on every frame. From left to right: the menu button with settings
     * above it, colour, save, the gallery grid at the horizontal centre, erase, tools and go.
     * Erase and save are drawn with the faint paint while they are disabled. The go icon shows
     * pause bars while sel is "go" and a play triangle otherwise.
     */
    void drawmenu(Canvas canvas){

        float mu_y = menu_y - (menu_r * 3f);
        canvas.drawCircle(menu_x, mu_y, menu_r, paint);
        canvas.drawCircle(menu_x, menu_y, menu_r, paint);

        float m_x1 = menu_x-(mscl*10f);
        float m_x2 = menu_x+(mscl*0f);
        float m_x3 = menu_x+(mscl*10f);

        // two stacked triangles on the upper button
        canvas.drawLine(m_x1,mu_y+(mscl*10f),m_x3,mu_y+(mscl*10f), paint);
        canvas.drawLine(m_x1,mu_y+(mscl*10f),m_x2,mu_y+(mscl*0f), paint);
        canvas.drawLine(m_x2,mu_y+(mscl*0f),m_x3,mu_y+(mscl*10f), paint);

        // The second triangle is shifted up by half a button radius, so the two overlap as a
        // stack.
        float mu_y2 = mu_y - (menu_r / 2f);

        canvas.drawLine(m_x1,mu_y2+(mscl*10f),m_x3,mu_y2+(mscl*10f), paint);
        canvas.drawLine(m_x1,mu_y2+(mscl*10f),m_x2,mu_y2+(mscl*0f), paint);
        canvas.drawLine(m_x2,mu_y2+(mscl*0f),m_x3,mu_y2+(mscl*10f), paint);

        // slider icon on the menu button
        canvas.drawLine(m_x1,menu_y-(mscl*10f),menu_x+(mscl*10f),menu_y-(mscl*10f), paint);
        canvas.drawLine(menu_x-(mscl*6f),menu_y-(mscl*13f),menu_x-(mscl*6f),menu_y-(mscl*7f), paint);

        canvas.drawLine(menu_x-(mscl*10f),menu_y,menu_x+(mscl*10f),menu_y,paint);

        canvas.drawLine(menu_x+(mscl*6f),menu_y+(mscl*3f),menu_x+(mscl*6f),menu_y-(mscl*3f),paint);

        canvas.drawLine(menu_x-(mscl*10f),menu_y+(mscl*10f),menu_x+(mscl*10f),menu_y+(mscl*10f),paint);

        canvas.drawLine(menu_x-(mscl*2f),menu_y+(mscl*13f),menu_x-(mscl*2f),menu_y+(mscl*7f),paint);

        // Erase icon: a circle with an X through it.
        canvas.drawCircle(erase_x, erase_y, menu_r, (!canErase)?paintBack2:paint);

        canvas.drawLine(erase_x-(mscl*10f),erase_y-(mscl*10f),erase_x+(mscl*10f),erase_y+(mscl*10f),(!canErase)?paintBack2:paint);
        canvas.drawLine(erase_x-(mscl*10f),erase_y+(mscl*10f),erase_x+(mscl*10f),erase_y-(mscl*10f),(!canErase)?paintBack2:paint);

        // The FILL style stays on paintRed after this, and paintRed is also the pen paint in
        // calcNextStep.
        paintRed.setStyle(Paint.Style.FILL);
        paintWhite.setStyle(Paint.Style.FILL);

        // A stored background of 0 shows as white in the colour swatch.
        if(background!=0) {
            paintWhite.setColor(background);
        }else {
            paintWhite.setColor(Color.WHITE);
        }
        // Colour swatch: a disc in the pen colour with a background-coloured dot of radius radius
        // inside, which shows the stroke width.
        canvas.drawCircle(color_x, color_y, menu_r, paintRed);
        canvas.drawCircle(color_x, color_y, radius, paintWhite);
        canvas.drawCircle(color_x, color_y, menu_r, paint);

        // Four squares around the screen centre form the gallery icon; onTouchEvent tests that
        // area against center1x.
        canvas.drawRect((scrWidth/2)-(mscl*16f),menu_y-(mscl*16f),(scrWidth/2)-(mscl*2f),menu_y-(mscl*2f), paint);
        canvas.drawRect((scrWidth/2)+(mscl*2f),menu_y-(mscl*16f),(scrWidth/2)+(mscl*16f),menu_y-(mscl*2f), paint);
        canvas.drawRect((scrWidth/2)-(mscl*16f),menu_y+(mscl*2f),(scrWidth/2)-(mscl*2f),menu_y+(mscl*16f),paint);
        canvas.drawRect((scrWidth/2)+(mscl*2f),menu_y+(mscl*2f),(scrWidth/2)+(mscl*16f),menu_y+(mscl*16f), paint);

        // Save icon: a rectangle with a small tab and a circle.
        canvas.drawCircle(save_x, save_y, menu_r, (!canSave)?paintBack2:paint);
        canvas.drawRect(save_x-(mscl*14f),save_y-(mscl*10f),save_x+(mscl*14f),save_y+(mscl*10f), (!canSave)?paintBack2:paint);
        canvas.drawRect(save_x-(mscl*11f),save_y-(mscl*10f),save_x-(mscl*7f),save_y-(mscl*12f), (!canSave)?paintBack2:paint);
        canvas.drawCircle(save_x, save_y, mscl * 7f, (!canSave)?paintBack2:paint);

        // A red ring marks the tools button while the overlay is on.
        if(drawtools){
            canvas.drawCircle(tools_x, tools_y, menu_r+1, paintRedSelection);
        }

        canvas.drawCircle(tools_x, tools_y, menu_r, paint);
        canvas.drawCircle(tools_x, tools_y, mscl * 15, paint);
        canvas.drawCircle(tools_x + 6, tools_y, mscl * 9f, paint);

        canvas.drawCircle(go_x, menu_y, menu_r, paint);
        if(sel.equalsIgnoreCase("go")) {
            canvas.drawRect(go_x - (mscl * 12f), go_y - (mscl * 10f), go_x - (mscl * 2f), go_y + (mscl * 10f), paint);
            canvas.drawRect(go_x + (mscl * 2f), go_y - (mscl * 10f), go_x + (mscl * 12f), go_y + (mscl * 10f), paint);
        }else{
            canvas.drawLine(go_x-(mscl*5f),go_y-(mscl*12f),go_x-(mscl*5f),go_y+(mscl*12f),paint);
            canvas.drawLine(go_x-(mscl*5f),go_y-(mscl*12f),go_x+(mscl*11f),go_y,paint);
            canvas.drawLine(go_x-(mscl*5f),go_y+(mscl*12f),go_x+(mscl*11f),go_y,paint);
        }

    }

    /**
     * Creates the bitmap, chooses the toolbar ink colour and lays out the circles and buttons from
     * the screen size. It then replaces the default r1, r2 and d with stored values when all three
     * are present.
     */
    public void init() {

        bitmap = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
        background=readBg();
        // The 0 check is needed because isColorDark(0) is true (black gives darkness 1), yet 0
        // means no background is stored and should keep black ink.
        if(isColorDark(background) && background!=0){
            paint.setColor(Color.WHITE);
        }else{
            paint.setColor(Color.BLACK);
        }


        // scrWidth/21 is integer division before the float conversion. For a width of 1080 this
        // gives menu_r = 51 and mscl = 2.125.
        menu_r = scrWidth/21;
        mscl = menu_r/24;

        // Leaves room for a handle at the left edge. With width 1080: r1 = 540 - 51 - 2 = 487, r2
        // = 292.2 and d = 233.76.
        r1 = scrWidth / 2 - menu_r - 2f;
        r2 = 3 * r1 / 5;
        d = 4 * r2 / 5;
        center1x = scrWidth / 2;//center of screen
        center1y = scrHeight / 2;//center of screen

        // Step-0 pose, the same as recalc sets: the rolling centre is on the positive x axis and
        // the pen is d beyond it.
        center2x = center1x + r1 - r2; //translate to the arm end
        center2y = center1y;

        x = r1 - r2 + d;
        y = 0;

        // All buttons share one row, 2.5 radii above the bottom. Menu, colour and save are spaced
        // 3 radii apart from the left; go, tools and erase are placed leftward from the right
        // edge.
        menu_x = menu_r*1.5f;
        menu_y = scrHeight-(menu_r*2.5f);
        color_x = menu_x+(menu_r*3f);
        color_y = menu_y;
        save_x = menu_x+(menu_r*6f);
        save_y = menu_y;
        go_x = scrWidth-(menu_r*1.5f);
        go_y = menu_y;
        tools_x = go_x-(menu_r*3f);
        tools_y = menu_y;
        erase_x = go_x-(menu_r*2f)*3;
        erase_y = menu_y;

        // readData returns 0 for a missing key, so stored values are used only when all three are
        // nonzero. recalc then rebuilds the step-0 pose from them.
        if (readData(0) != 0 && readData(1) != 0 && readData(2) != 0) {
            r1 = readData(0);
            r2 = readData(1);
            d = readData(2);
            recalc();
        }

    }

    /**
     * Chooses its layout from sel. In go and pause it shows the accumulated bitmap plus an
     * optional overlay, and in stop only the bitmap. In menu it shows the bitmap, the preview
     * pattern and three draggable handles, with the one being edited drawn in paintEdit. Any other
     * state shows the plain preview. The toolbar is always drawn last, on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Pen dot and swatch radius grows with the stroke: stroke 1 gives 2, stroke 10 gives 7.
        radius=(mSelectedStroke/2)+2;

        if (prevX == 0 && prevY == 0) {
            touchX = (float) center2x;
            touchY = (float) center2y;
        }
        canvas.drawColor(background);

        if (sel.equalsIgnoreCase("go") || sel.equalsIgnoreCase("pause")) {
            // This branch has no null check, so init must have run before the view enters go or
            // pause.
            canvas.drawBitmap(bitmap, 0, 0, paint);
            if(drawtools) {
                drawBigCircle(canvas, (float) center1x, (float) center1y, paintBack);
                if(manual){
                    // paintBack2 is switched back to STROKE straight after, because drawmenu uses
                    // it for the disabled icons.
                    paintBack2.setStyle(Paint.Style.FILL);
                    drawSmallCircle(canvas, (float) center2x, (float) center2y, (float) (step * (r1 - r2) / r2), paintBack2);
                    paintBack2.setStyle(Paint.Style.STROKE);
                }
                drawSmallCircle(canvas, (float) center2x, (float) center2y, (float) (step * (r1 - r2) / r2), paintBack);
                canvas.drawLine((float) center2x, (float) center2y, (float) center1x + (float) x, (float) center1y + (float) y, paintBack);
                canvas.drawCircle((float) center1x + (float) x, (float) center1y + (float) y, radius, paintBack);
            }
        }else if (sel.equalsIgnoreCase("stop")) {

            canvas.drawBitmap(bitmap, 0, 0, paint);

        }else if(!sel.equalsIgnoreCase("") && !(sel.equalsIgnoreCase("menu") && menusel.equalsIgnoreCase(""))) {
            if (sel.equalsIgnoreCase("menu")) {
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                }
                //draw menu controlers
                canvas.drawText("R", (float) ((center1x - r1) - menu_r), (float) ((center1y) - (menu_r * 1.25)), paintLable);
                canvas.drawText("r", (float) ((center2x - r2) - menu_r), (float) ((center2y) - (menu_r * 1.25)), paintLable);
                canvas.drawText("d", (float) ((center2x + d) - menu_r), (float) ((center2y) - (menu_r * 1.25)), paintLable);

                if (menusel.equalsIgnoreCase("r1")) {
                    drawPatern(canvas);
                    drawBigCircle(canvas, (float) center1x, (float) center1y, paintEdit);
                    drawSmallCircle(canvas, (float) center2x, (float) center2y, 0, paintBack);
                    canvas.drawLine((float) center2x, (float) center2y, (float) center1x + (float) x, (float) center1y + (float) y, paintBack);
                    canvas.drawCircle((float) center1x + (float) x, (float) center1y + (float) y, 2, paintBack);
                    //draw menu controlers
                    canvas.drawCircle((float) (center1x - r1), (float) center1y, menu_r, paintEdit);
                    canvas.drawCircle((float) (center2x - r2), (float) center2y, menu_r, paintBack);
                    canvas.drawCircle((float) center1x + (float) x, (float) center1y, menu_r, paintBack);

                } else if (menusel.equalsIgnoreCase("r2")) {
                    drawPatern(canvas);
                    drawBigCircle(canvas, (float) center1x, (float) center1y, paintBack);
                    drawSmallCircle(canvas, (float) center2x, (float) center2y, 0, paintEdit);
                    canvas.drawLine((float) center2x, (float) center2y, (float) center1x + (float) x, (float) center1y + (float) y, paintBack);
                    canvas.drawCircle((float) center1x + (float) x, (float) center1y + (float) y, 2, paintBack);
                    //draw menu controlers
                    canvas.drawCircle((float) (center1x - r1), (float) center1y, menu_r, paintBack);
                    canvas.drawCircle((float) (center2x - r2), (float) center2y, menu_r, paintEdit);
                    canvas.drawCircle((float) center1x + (float) x, (float) center1y, menu_r, paintBack);

                } else if (menusel.equalsIgnoreCase("d")) {
                    drawPatern(canvas);
                    drawBigCircle(canvas, (float) center1x, (float) center1y, paintBack);
                    drawSmallCircle(canvas, (float) center2x, (float) center2y, 0, paintBack);
                    canvas.drawLine((float) center2x, (float) center2y, (float) center1x + (float) x, (float) center1y + (float) y, paintEdit);
                    //draw menu controlers
                    canvas.drawCircle((float) (center1x - r1), (float) center1y, menu_r, paintBack);
                    canvas.drawCircle((float) (center2x - r2), (float) center2y, menu_r, paintBack);
                    canvas.drawCircle((float) center1x + (float) x, (float) center1y, menu_r, paintEdit);
                }
            }

        }else{
            drawPatern(canvas);
            drawBigCircle(canvas,(float) center1x, (float) center1y, paint);
            drawSmallCircle(canvas,(float) center2x, (float) center2y,0, paint);
            canvas.drawCircle((float) center1x + (float) x, (float) center1y + (float) y, radius, paint);
            canvas.drawLine((float) center2x, (float) center2y, (float) center1x + (float) x, (float) center1y + (float) y, paint);
        }

        drawmenu(canvas);
    }


    /**
     * On ACTION_DOWN each toolbar button is tested on its own by squared distance against the hit
     * radius. In menu mode the nearest handle is then picked, and a manual drag starts if the
     * touch lands near the rolling circle. ACTION_MOVE either resizes the chosen parameter or
     * advances the pen by hand, and ACTION_UP or ACTION_CANCEL ends the drag. It always returns
     * true, so the view keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        touchX = event.getX();
        touchY = event.getY();

        // Squared hit radius of 1.25 button radii. With menu_r = 51 this is 63.75^2, about 4064.
        float menu_r1_2 = (float)(menu_r*1.25 * (menu_r*1.25));

        // Set on every event, so after the first touch onDraw stops pinning touchX and touchY to
        // the rolling centre.
        prevX = touchX;
        prevY = touchY;
        touchedX = prevX;
        touchedY = prevY;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Menu button: enters editing with the R handle selected. recalc resets step to 0, but
            // the bitmap keeps what was already drawn.
            if((touchX-menu_x)*(touchX-menu_x)+(touchY-menu_y)*(touchY-menu_y)<menu_r1_2){
                sel="menu";
                menusel="r1";
                recalc();
                invalidate();
            }

            // Settings button, placed 3 button radii above the menu button.
            if((touchX-menu_x)*(touchX-menu_x)+(touchY-(menu_y-menu_r*3f))*(touchY-(menu_y-menu_r*3f))<menu_r1_2){
                ((MainActivity) context).toggleSettings();
            }

            // Erase only replaces the bitmap with a new blank one after confirmation, and it
            // pauses a running trace first.
            if(((touchX-erase_x)*(touchX-erase_x))+((touchY-erase_y)*(touchY-erase_y))<menu_r1_2 && canErase){

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("ERASE");
                builder.setMessage("Erase your drawing?");
                builder.setCancelable(false);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("Erase", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(sel.equalsIgnoreCase("go")) sel = "pause";
                        canSave=false;
                        canErase=false;
                        bitmap = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
                        invalidate();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }

            if(((touchX-color_x)*(touchX-color_x))+((touchY-color_y)*(touchY-color_y))<menu_r1_2){
                openDialog(mSelectedColor,mSelectedStroke);
            }

            // Gallery button, centred half a button radius left of the screen centre.
            if(((touchX-(center1x-(menu_r/2f)))*(touchX-(center1x-(menu_r/2f))))+((touchY-menu_y)*(touchY-menu_y))<menu_r1_2){
                Intent openGallery =new Intent(getContext(),ImagePagerView.class);
                getContext().startActivity(openGallery);
            }

            // The bitmap is transparent, so the PNG is built by painting the background first and
            // then the trace. The file goes to a SpiralSpirograph folder under the app's external
            // files directory, named by date and time down to the second. Any exception leaves the
            // state unchanged and shows the failure toast.
            if(((touchX-save_x)*(touchX-save_x))+((touchY-save_y)*(touchY-save_y))<menu_r1_2 && canSave){

                try {
                    Date date = new Date();
                    new File(context.getExternalFilesDir(null) + "/SpiralSpirograph/").mkdirs();
                    FileOutputStream out = new FileOutputStream(context.getExternalFilesDir(null) + "/SpiralSpirograph/spiro" + DateFormat.format("MMddyy_hhmmss", date.getTime()) + ".png");
                    Bitmap imageBitmap = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(imageBitmap);
                    c.drawColor(background);
                    c.drawBitmap(bitmap, 0, 0, null);
                    try {
                        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    Toast.makeText(getContext(), "Spirograph Saved !", Toast.LENGTH_LONG).show();

                    // After a save the trace is paused and saving is disabled until Go is pressed
                    // again.
                    sel="pause";
                    canSave=false;
                    invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Spirograph not saved", Toast.LENGTH_LONG).show();
                }

            }

            if((touchX-tools_x)*(touchX-tools_x)+(touchY-tools_y)*(touchY-tools_y)<menu_r1_2){
                if(!drawtools){
                    drawtools=true;
                }else{
                    drawtools=false;
                }
                invalidate();
            }

            // Go toggles between go and pause once a trace has started. The first press starts the
            // worker thread through run(). Later presses from any other state, such as menu, set
            // go, and the running worker picks this up through the volatile sel and continues from
            // step, which recalc may have reset to 0.
            if((touchX-go_x)*(touchX-go_x)+(touchY-go_y)*(touchY-go_y)<menu_r1_2){
                canSave=true;
                canErase=true;
                if(sel.equalsIgnoreCase("go")){
                    sel = "pause";
                    menusel = "";
                    moveoper = "";
                    invalidate();
                }else if(sel.equalsIgnoreCase("pause")){
                    sel="go";
                    menusel="";
                    moveoper="";
                    invalidate();
                }else if(first==1){
                    first=0;
                    sel="go";
                    menusel="";
                    moveoper="";
                    run();
                }else{
                    sel="go";
                    menusel="";
                    moveoper="";
                }
            }

            // In menu mode the handle nearest the touch is chosen if it is within the hit radius.
            // When r1 == r2 or r1 == -d, R is chosen wherever the touch lands, and r is chosen
            // when r2 == -d; these are degenerate settings.
            if (sel.equalsIgnoreCase("menu")) {
                float distanceR1 = (touchX - (float) (center1x - r1)) * (touchX - (float) (center1x - r1)) + (touchY - (float) center1y) * (touchY - (float) center1y);
                float distanceR2 = (touchX - (float) (center2x - r2)) * (touchX - (float) (center2x - r2)) + (touchY - (float) center2y) * (touchY - (float) center2y);
                float distanceD = (touchX - (float) (center1x + x)) * (touchX - (float) (center1x + x)) + (touchY - (float) center1y) * (touchY - (float) center1y);
                if ((distanceR1 < distanceR2 && distanceR1 < distanceD && distanceR1 < menu_r1_2) || r1 == r2 || r1 == -d) {
                    menusel = "r1";
                    moveoper = "1_lr";
                    invalidate();
                } else if ((distanceR2 < distanceR1 && distanceR2 < distanceD && distanceR2 < menu_r1_2) || r2 == -d) {
                    menusel = "r2";
                    moveoper = "2_radius";
                    invalidate();
                } else if (distanceD < distanceR1 && distanceD < distanceR2 && distanceD < menu_r1_2) {
                    menusel = "d";
                    moveoper = "d";
                    invalidate();
                }
            }

            // Comparing squares makes the sign of r2 irrelevant.
            if (((touchX - center2x) * (touchX - center2x)) + (touchY - center2y) * (touchY - center2y) < ((r2*1.25)*(r2*1.25))) {
                manual = true;
            }

        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (moveoper.equalsIgnoreCase("1_lr")) {
                // Inverts the R handle position center1x - r1, so the handle stays under the
                // finger. Dragging it right of the centre makes r1 negative.
                r1 = (float)center1x - touchX;
                recalc();
            } else if (moveoper.equalsIgnoreCase("2_radius")) {
                // The r handle sits at center2x - r2 = center1x + r1 - 2*r2, so solving for r2
                // gives this. Example: center1x=540 and r1=487 with the touch at 447 gives r2 =
                // 290.
                r2 = ((float) (center1x + r1) - touchX) / 2;
                recalc();
            } else if (moveoper.equalsIgnoreCase("d")) {
                // After recalc the d handle sits at center1x + r1 - r2 + d = center2x + d, so d is
                // the finger's offset from center2x.
                d = touchX - (float) center2x;
                recalc();
            }else if (manual) {

                // Finger angle around the fixed centre in whole degrees. atan2 gives -180 to 180,
                // and negatives are shifted by 360 into 0 to 359.
                int angle = (int) Math.toDegrees(Math.atan2(touchY - center1y, touchX - center1x));
                if (angle<0||angle>180)
                    angle += 360;

                // Pausing keeps the worker from stepping while the finger drives the pen. The
                // worker is also started here if needed, so a later Go press works.
                sel = "pause";
                if(first==1) {
                    first = 0;
                    thread.start();
                }

                int tempAngle=tempDeg;
                // s is how many whole degrees the pen must advance to reach the finger.
                int s=angle-tempAngle;

                // crossing from the end of one turn into the next
                if(tempAngle>315 && angle<45){
                    // Example: tempDeg 350 and finger at 10 gives s = 360 - 350 + 10 = 20 instead
                    // of -340.
                    s=360-tempAngle+angle;
                }

                // Only forward moves of under 180 degrees are drawn; backward or very large jumps
                // are ignored. The lock is the one the worker and recalc use.
                if(s>=0 && s<180) {
                    synchronized (this) {
                        for (int i = 0; i < s; i++) {
                            canSave=true;
                            canErase=true;
                            calcNextStep();
                            step++;
                            tempDeg++;
                            tempDeg=(tempDeg==359)?-1:tempDeg;
                        }
                    }
                }
            }

            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            // Ends any handle drag or manual drive when the gesture ends.
            moveoper = "";
            manual = false;
            invalidate();

        }

        return true;
    }

    /**
     * Worker loop that advances one degree every delay ms while sel is "go". It loops without
     * sleeping while sel is anything else, until it is interrupted. postInvalidate is used because
     * this runs off the UI thread. Each step holds the view's lock, as recalc and a manual drag
     * do, so neither changes step, x and y halfway through it.
     */
    public Thread thread = new Thread() {
        @Override
        public void run() {
            // While sel is not "go" the loop spins without sleeping. It stops only on interruption
            // or if step becomes negative.
            while (step>=0 && !isInterrupted()) {
                if (sel.equalsIgnoreCase("go")) {
                    synchronized (Spirograph.this) {
                        calcNextStep();
                        postInvalidate();
                        // Keeps tempDeg in line with step, so a manual drag after automatic
                        // running continues from the pen's current angle.
                        tempDeg=step%360;
                        tempDeg=(tempDeg==359)?-1:tempDeg;
                        step++;
                    }
                    try {
                        // The sleep is outside the lock, so the UI thread can take it between
                        // steps.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }

                }

            }
        }
    };

    /**
     * Resets the pen to its step-0 pose for the current r1, r2 and d. It runs after every
     * parameter change and when entering menu mode. It is synchronized so the worker never sees a
     * half-reset pose. The bitmap is not cleared.
     */
    synchronized void recalc(){
        step=0;
        tempDeg=0;
        center2x = center1x + r1 - r2;
        center2y = center1y;
        x = r1 - r2 + d;
        y = 0;
    }

    /**
     * Maps type 0, 1, 2 and 3 to the r1, r2, d and step preferences, which default to 0, and any
     * other type to speed, which defaults to 5.
     */
    private int readData(int type) {
        int value = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (type == 0) {
            value = prefs.getInt("r1", 0);
        } else if (type == 1) {
            value = prefs.getInt("r2", 0);
        } else if (type == 2) {
            value = prefs.getInt("d", 0);
        } else if (type == 3) {
            value = prefs.getInt("step", 0);
        } else {
            value = prefs.getInt("speed", 5);
        }

        return value;
    }

    /**
     * The doubles are truncated to int, so a derived r2 of 292.2 is stored as 292. apply writes
     * asynchronously.
     */
    public void savePosition() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefs.putInt("r1", (int) r1);
        prefs.putInt("r2", (int) r2);
        prefs.putInt("d", (int) d);
        prefs.putInt("step", step);
        prefs.apply();
    }

    /**
     * Starts the single worker thread, so it may run only once per view. Both callers guard it
     * with first.
     */
    public void run() {
        sel="go";
        menusel="";
        moveoper="";
        thread.start();
    }

    /**
     * The dialog is given stroke 0 where the view uses 1, and onOk maps a returned 0 back to 1, so
     * 0 and 1 both mean width 1. The parameters hide the fields of the same names.
     */
    void openDialog(int mSelectedColor,int mSelectedStroke) {
        if(mSelectedStroke==1) {
            mSelectedStroke = 0;
        }
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), mSelectedColor,true,false, mSelectedStroke, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color, int stroke) {
                paintRed.setColor(color);
                Spirograph.this.mSelectedColor=color;

                if(stroke==0) {
                   stroke = 1;
                }

                Spirograph.this.mSelectedStroke=stroke;
                paintRed.setStrokeWidth(stroke);

                // Rebuilt in the new colour, then alpha 20 makes it a faint halo 2 pixels wider
                // than the pen.
                paintRed2 = new Paint();
                paintRed2.setColor(color);
                paintRed2.setAntiAlias(true);
                paintRed2.setAlpha(20);
                paintRed2.setStyle(Paint.Style.STROKE);
                paintRed2.setStrokeCap(Paint.Cap.ROUND);
                paintRed2.setStrokeWidth(Spirograph.this.mSelectedStroke+2);

                invalidate();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // cancel was selected by the user
            }
        });

        dialog.show();
    }

    /**
     * Returns 0 when no background has been stored.
     */
    private int readBg() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getInt("background", 0);
    }

    /**
     * Weighted luma of the RGB channels, ignoring alpha, turned into darkness from 0 to 1. A
     * colour counts as dark only at 0.90 or more, which means luma of 25.5 or less. Example: grey
     * (100,100,100) has luma 100 and darkness 0.61, so it is light; black gives 1, so it is dark.
     */
    public boolean isColorDark(int color){
        double darkness = 1-(0.299* Color.red(color) + 0.587* Color.green(color) + 0.114* Color.blue(color))/255;
        if(darkness<0.90){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }

}
