/*
 * Draws a touch colour picker: a hue wheel filled by a sweep gradient, a row of fixed colour
 * squares beneath it, a preview dot in the current colour, and a small ring at the last touch on
 * the wheel. onMeasure derives every position and size from the measured width and height. onDraw
 * paints from those fields. onTouchEvent maps a touch to a colour, stores it in the preview paint
 * and reports it to the listener. Sizes stay zero until a measure pass runs, so drawing and hit
 * testing depend on it, and the parent is kept from intercepting touches while a colour is being
 * picked.
 */
package com.jieli.bluetooth.chest.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class JL_ColorPickerView extends AppCompatImageView {
    private final static String TAG = JL_ColorPickerView.class.getSimpleName();

    private int mWidth;
    private int mHeight;

    //Color Circle Property; Paint and size
    private Paint mCircleColorsPaint;
    /**
     * Seven stops whose first and last are both red, so the sweep wraps without a seam;
     * interpCircleColor uses the same array to turn an angle back into a colour.
     */
    private int[] mCircleColors;
    private float mCircleColorsRadius; //Radius of circle
    private float mCircleColorsX; //X of circle
    private float mCircleColorsY; //Y of circle

    private Paint mSelectPaint;
    /**
     * Radius of the ring marking the touch point, set in onMeasure to 5% of the wheel radius.
     */
    private float mSelectRadius;
    private float mSelectX;
    private float mSelectY;

    /**
     * Its colour is the selection state: onTouchEvent and setSelectedColor write it, and every
     * listener call reads the colour back from this paint.
     */
    private Paint mSelectedColorPaint;
    private float mSelectedColorRadius;
    private float mSelectedColorRadiusX;
    private float mSelectedColorRadiusY;

    //Color Square property: color, size
    private Paint[] mSquareColorsPaint;
    private int[] mSquareColors;
    private float mColorSquareLength;
    private float mColorSquareTop;
    private float mColorSquareDown;
    private float mColorSquareLeft;
    private float mColorSquareRight;

    private OnColorPickerListener mColorPickerListener;
    /**
     * Time of the last listener call during a drag, used to throttle ACTION_MOVE reports.
     */
    private long mLastMoveTime;
    /**
     * True once the current gesture has hit a colour; cleared by an ACTION_DOWN that lands off the
     * colours.
     */
    private boolean mColorChosen;

    public JL_ColorPickerView(Context context) {
        super(context);
        init();
    }

    public JL_ColorPickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {

        //Paint of Color Circle
        mCircleColors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        // Centred at the origin, so onDraw translates to the wheel centre before drawing. The
        // gradient's angle runs clockwise from the positive x axis on screen, the same direction
        // atan2 gives with screen y in onTouchEvent.
        Shader s = new SweepGradient(0, 0, mCircleColors, null);
        mCircleColorsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleColorsPaint.setShader(s);
        mCircleColorsPaint.setStyle(Paint.Style.FILL);

        mSelectPaint = new Paint();
        mSelectPaint.setStyle(Paint.Style.STROKE);
        mSelectPaint.setStrokeWidth(3);
        mSelectPaint.setAntiAlias(true);

        //Paint of Selected Color
        mSelectedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha is zero, so the preview dot is invisible until a colour is chosen or set.
        mSelectedColorPaint.setColor(0x00000000);
        mSelectedColorPaint.setStrokeWidth(5);


        mSquareColors = new int[]{0xffff0000, 0xffff9800, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff,0xff8b00ff};
        // One paint per square, index-aligned with mSquareColors.
        mSquareColorsPaint = new Paint[mSquareColors.length];
        for (int i = 0; i < mSquareColors.length; i++) {
            mSquareColorsPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSquareColorsPaint[i].setColor(mSquareColors[i]);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Spec sizes are used whatever the mode. Seven squares of 0.15 × height need a width of at
        // least 1.05 × height to fit.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        //Radius of Color Circle
        mCircleColorsRadius = mHeight * 0.35f;

        //Location of Color Circle's center point
        mCircleColorsX = mWidth * 0.5f;
        mCircleColorsY = mCircleColorsRadius + mHeight * 0.05f;

        //Paint of color select circle.
        mSelectRadius = mCircleColorsRadius * 0.05f;

        //Location and width of Color squares
        float lengthOfCircleSquare = mHeight * 0.075f;
        mColorSquareLength = mHeight * 0.15f;
        // Wheel diameter, top margin and a gap of 7.5% of height: with height 400 this is 280 + 20
        // + 30 = 330, and the squares end at 390.
        mColorSquareTop = mCircleColorsRadius * 2 + mHeight * 0.05f + lengthOfCircleSquare;
        mColorSquareDown = mColorSquareTop + mColorSquareLength;
        // Centres the row by starting half its total width left of centre; width 420 and height
        // 400 give squares 60 wide, left 0 and right 420.
        mColorSquareLeft = mWidth * 0.5f - mSquareColors.length * (mColorSquareLength / 2);
        mColorSquareRight = mColorSquareLeft + mSquareColors.length * mColorSquareLength;

        //Location and width of selected color circle
        mSelectedColorRadius = mCircleColorsRadius * 0.2f;
        // The preview dot is centred horizontally on the wheel's right edge.
        mSelectedColorRadiusX = mCircleColorsX + mCircleColorsRadius;
        float radiusY = (lengthOfCircleSquare / 2) - (mCircleColorsRadius * mCircleColorsRadius) / (2 * (2 * mCircleColorsRadius + lengthOfCircleSquare)); //中间点坐标根据图形计算
        // With height 400: gap 30, radiusY = 15 − 19600 / 620 ≈ −16.6, so the dot's centre is at
        // about y 283.4, just above the wheel's bottom at 300.
        mSelectedColorRadiusY = mCircleColorsY + mCircleColorsRadius + radiusY;

    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // An exception while drawing is printed and the rest of the frame is skipped.
        try{
            //Color square
            for (int i = 0; i < mSquareColors.length; i++) {
                // Squares are drawn first, so the wheel and dots paint over any overlap.
                canvas.drawRect(mColorSquareLeft + mColorSquareLength * i, mColorSquareTop, mColorSquareLeft + mColorSquareLength * (i + 1), mColorSquareDown, mSquareColorsPaint[i]);
            }
            //Color Circle
            float r = mCircleColorsRadius;
            // Translating back after each shape restores the origin, so later coordinates stay in
            // view space.
            canvas.translate(mCircleColorsX, mCircleColorsY);
            canvas.drawOval(new RectF(-r, -r, r, r), mCircleColorsPaint);
            canvas.translate(-mCircleColorsX, -mCircleColorsY);

            //Selected color end point
            canvas.translate(mSelectedColorRadiusX, mSelectedColorRadiusY);
            r = mSelectedColorRadius;
            canvas.drawOval(new RectF(-r, -r, r, r), mSelectedColorPaint);
            canvas.translate(-mSelectedColorRadiusX, -mSelectedColorRadiusY);

            //Select circle
            if (0.0f != mSelectX && 0.0f != mSelectY) {
                r = mSelectRadius;
                canvas.translate(mSelectX, mSelectY);
                canvas.drawOval(new RectF(-r, -r, r, r), mSelectPaint);
                canvas.translate(-mSelectX, -mSelectY);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Claims the gesture from ancestors on every event; onTouchEvent hands it back when the
        // touch is off the colours.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean bColorSelected = false;
        float x = event.getX();
        float y = event.getY();
        // Offsets from the wheel centre, used for the distance test and the angle.
        float cx = x - mCircleColorsX;
        float cy = y - mCircleColorsY;
        if (isInCircleColors(cx, cy)) {
            // atan2 returns −π..π; dividing by 2π and adding 1 to negatives maps it to 0..1. A
            // touch straight below centre (cx 0, cy 50) gives π/2, so unit 0.25.
            double d = Math.atan2(cy, cx);
            float unit = (float) (d / (2 * Math.PI));
            if (unit < 0) {
                unit += 1;
            }
            mSelectX = x;
            mSelectY = y;
            mSelectedColorPaint.setColor(interpCircleColor(mCircleColors, unit));
            bColorSelected = true;
            invalidate();

        } else {
            // Reached only outside the wheel. The bounds are strict, so a touch exactly on a
            // square's border matches no square.
            for (int p = 0; p < mSquareColors.length; p++) {
                if (mColorSquareLeft + mColorSquareLength * p < x && x < mColorSquareLeft + mColorSquareLength * (p + 1) && mColorSquareTop < y && y < mColorSquareDown) {
                    mSelectedColorPaint.setColor(mSquareColors[p]);
                    bColorSelected = true;
                    invalidate();
                    break;
                }
            }

        }
        if (!bColorSelected) {
            // Lets the parent intercept again while the finger is off the colours.
            getParent().requestDisallowInterceptTouchEvent(false);
            // A finger lifted off the colors still reports the last color this gesture chose.
            if (MotionEvent.ACTION_DOWN == event.getAction()) {
                mColorChosen = false;
            } else if (MotionEvent.ACTION_UP == event.getAction() && mColorChosen && null != mColorPickerListener) {
                mColorPickerListener.onColorChanged(mSelectedColorPaint.getColor());
            }
        } else {
            mColorChosen = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starts the throttle window, so the first drag report comes at least 200 ms
                    // after the press; the press itself reports nothing.
                    mLastMoveTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // While dragging, the listener is called at most once every 200 ms; ACTION_UP,
                    // on or off the colors, reports the final color.
                    if (200 < System.currentTimeMillis() - mLastMoveTime) {
                        mLastMoveTime = System.currentTimeMillis();
                        if (null != mColorPickerListener) {
                            mColorPickerListener.onColorChanged(mSelectedColorPaint.getColor());
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (null != mColorPickerListener) {
                        mColorPickerListener.onColorChanged(mSelectedColorPaint.getColor());
                    }
                    break;

            }
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Every event is consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    public void setColorPickerListener(OnColorPickerListener listener) {
        mColorPickerListener = listener;
    }

    /**
     * Changes only the preview: the ring stays where it was and the listener is not called.
     */
    public void setSelectedColor(int sColor){
        mSelectedColorPaint.setColor(sColor);
        invalidate();
    }

    /**
     * Linear blend of neighbouring stops. With seven stops, unit 0.25 gives p = 1.5, so i = 1 and
     * the result lies halfway between magenta and blue, with each channel rounded by ave.
     */
    private int interpCircleColor(int colors[], float unit) {
        int color;
        if (unit <= 0) {
            color = colors[0];
        } else if (unit >= 1) {
            color = colors[colors.length - 1];
        } else {
            // Here unit < 1, so i is at most length − 2 and colors[i + 1] stays in range.
            float p = unit * (colors.length - 1);
            int i = (int) p;
            p -= i;

            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);
            color = Color.argb(a, r, g, b);
        }
        return color;
    }

    private int ave(int s, int d, float p) {
        // Rounds the step: p 0.5 from 255 to 0 gives 255 + round(−127.5) = 255 − 127 = 128.
        return s + Math.round(p * (d - s));
    }

    private boolean isInCircleColors(float x, float y) {
        // Squared-distance test with a strict bound, so a point exactly on the rim counts as
        // outside.
        return x * x + y * y < mCircleColorsRadius * mCircleColorsRadius;
    }

    /**
     * Receives the chosen colour as an ARGB int, called from onTouchEvent.
     */
    public interface OnColorPickerListener {
        void onColorChanged(int color);
    }

}
