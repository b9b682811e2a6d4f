/*
 * An ImageView that draws a color wheel bitmap behind its own image, plus a small triangle
 * indicator above the wheel. onSizeChanged derives the wheel size, and setColorPickerType builds
 * the wheel for a type, waiting for layout if the view has no size yet. Dragging rotates the wheel
 * through mDegrees. notifyChange turns that rotation into a 0–359 angle and reports it as a hue
 * for COLORFUL or as a step 0–13 for COLOR_TEMPERATURE. onDraw rotates the canvas by mDegrees and
 * dims only the wheel through the brightness filter.
 */
package com.tordebex.blelight.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tordebex.blelight.R;
import com.tordebex.meshcontroller.utils.Log;

import java.util.Arrays;

public class ColorPickerImageView extends ImageView {

    private static final Log log = new Log(ColorPickerImageView.class.getSimpleName(), true);

    /**
     * Null for CUSTOM or before a wheel is built; recycled whenever it is rebuilt.
     */
    private Bitmap mColorWheelBitmap = null;
    private int[] customColors = null;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * In view coordinates, rebuilt with each wheel; it marks the point at the top of the wheel.
     */
    private Path triangle = new Path();
    private OnColorChangedListener colorChangedListener;
    private OnTemperatureChangedListener temperatureChangedListener;

    /**
     * View center, used both as the rotation pivot and as the origin for touch angles.
     */
    private int mViewCenterX;
    private int mViewCenterY;
    private int mViewHeight;
    private int mViewWidth;
    private int mColorWheelWidth;
    private int mColorWheelHeight;
    /**
     * Half of the wheel diameter; the gradient circle is drawn with this radius.
     */
    private int mColorWheelRadius;

    /**
     * Starts as CUSTOM, so nothing but the image is drawn until a wheel type is set.
     */
    private ColorPickerType mColorPickerType = ColorPickerType.CUSTOM;
    /**
     * Holds a type requested before layout; onSizeChanged applies it when resizeDraw is true.
     */
    private ColorPickerType resizeType;
    private boolean resizeDraw;

    /**
     * Touch angle at ACTION_DOWN, measured by getAngle.
     */
    private int mStartDegrees;
    /**
     * Wheel rotation at ACTION_DOWN, which the drag is added to.
     */
    private int mLastDegrees;
    /**
     * Current clockwise canvas rotation, kept in -359..359 by the % 360 in onTouchEvent.
     */
    private int mDegrees;

    /**
     * The 14 entries each fill one equal, solid slice of the temperature wheel.
     */
    public static final int[] TEMPERATURE_COLORS = {
            0xFFE1ECF6,
            0xFFF3FAFE,
            0xFFF1F2F2,
            0xFFFFFEF9,
            0xFFFFFDF3,
            0xFFFFF6E9,
            0xFFFFF0DB,
            0xFFFFEED5,
            0xFFFEE7C6,
            0xFFFEE7C6,
            0xFFFEE1BB,
            0xFFF5DCBC,
            0xFFFFE2BC,
            0xFFFFDAAB};

    /**
     * Only the hue is replaced before each conversion; saturation and value stay at 1.
     */
    private float[] hsv = new float[]{0.0F, 1.0F, 1.0F};
    /**
     * Last angle reported, so that repeated angles fire no listener; -1 never matches a computed
     * angle.
     */
    private int lastAngle = 0;

    /**
     * Null until setBrightness is called; then it is applied to the wheel only.
     */
    private ColorFilter brightnessFilter = null;

    public ColorPickerImageView(Context context) {
        super(context);
        initView(context, null, 0, 0);
    }

    public ColorPickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0, 0);
    }

    public ColorPickerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorPickerImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }


    private void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    public void setColorChangedListener(OnColorChangedListener colorChangedListener) {
        this.colorChangedListener = colorChangedListener;
    }

    public void setTemperatureChangedListener(OnTemperatureChangedListener temperatureChangedListener) {
        this.temperatureChangedListener = temperatureChangedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mColorWheelBitmap != null) {
            // Centers the bitmap; the canvas is rotated about the view center, so the wheel spins
            // in place.
            final int bitmapXPos = (mViewWidth - mColorWheelBitmap.getWidth()) / 2;
            final int bitmapYPos = (mViewHeight - mColorWheelBitmap.getHeight()) / 2;
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.save();
            canvas.rotate(mDegrees, mViewCenterX, mViewCenterY);
            // The filter is set only around the wheel draw and then cleared, so the shared paint
            // does not dim the indicator drawn later.
            if (brightnessFilter != null) {
                mPaint.setColorFilter(brightnessFilter);
            }
            canvas.drawBitmap(mColorWheelBitmap, bitmapXPos, bitmapYPos, mPaint);
            if (brightnessFilter != null) {
                mPaint.setColorFilter(null);
            }
            canvas.restore();
        }
        // The ImageView's own image is drawn over the rotated wheel and is not rotated.
        super.onDraw(canvas);

        if (mColorWheelBitmap != null) {
            // Color the indicator
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(triangle, mPaint);
            // The black outline is stroked first and the gray fill goes over it, so a dark edge
            // remains around the gray.
            mPaint.setColor(Color.GRAY);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(triangle, mPaint);
        }
    }

    public void setBrightness(float brightness, boolean updateView) {
        // Scales red, green and blue by the factor and keeps alpha; 0.5 halves each channel, and
        // ColorMatrix clamps results to 0–255.
        this.brightnessFilter = new ColorMatrixColorFilter(new float[]{
                brightness, 0, 0, 0, 0,
                0, brightness, 0, 0, 0,
                0, 0, brightness, 0, 0,
                0, 0, 0, 1, 0});
        if (updateView) {
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Setup parameters
        mViewHeight = h;
        mViewWidth = w;
        mViewCenterX = mViewWidth / 2;
        mViewCenterY = mViewHeight / 2;

        // The wheel diameter is 396/576 of the content width; multiplying before dividing keeps
        // integer precision. Example: w = 576 with no padding gives 396, radius 198.
        int colorWheelDiameter = 396 * (w - getPaddingStart() - getPaddingEnd()) / 576;
        mColorWheelRadius = colorWheelDiameter / 2;
        mColorWheelWidth = colorWheelDiameter;
        mColorWheelHeight = colorWheelDiameter;

        // A type requested before layout could not be built then, so it is built now.
        if (resizeDraw) {
            resizeDraw = false;
            setColorPickerType(resizeType);
        } else if (mColorWheelBitmap != null) {
            // A wheel already drawn is redrawn at the new size.
            setColorPickerType(mColorPickerType);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Store the starting degrees
                mLastDegrees = mDegrees;
                mStartDegrees = (int) getAngle(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // The wheel follows the finger: dragging clockwise lowers getAngle, which raises
                // the clockwise canvas rotation. Example: last 0, start 90, now 60 gives 30.
                // Java's % keeps the sign, so the value stays within -359..359.
                mDegrees = (mLastDegrees + mStartDegrees - (int) getAngle(x, y)) % 360;
                log.w("onTouchEvent(): mDegrees", mDegrees);
                notifyChange(mDegrees);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                break;
        }

        // Consuming every event keeps ACTION_MOVE events coming for the whole drag.
        return true;

    }

    /**
     * Converts a rotation into a 0–359 angle. Negative rotations become their absolute value, and
     * positive ones become 360 minus the rotation; then 90 is subtracted and wrapped. Examples: 0
     * → 360 → 270; 30 → 330 → 240; -30 → 30 → -60 → 300.
     */
    public void notifyChange(int degrees) {
        if (degrees < 0) {
            degrees = Math.abs(degrees);
        } else {
            degrees = 360 - degrees;
        }
        degrees -= 90;
        if (degrees < 0) {
            degrees += 360;
        }
        log.w("notifyChange(): mDegrees", degrees);

        if (degrees != lastAngle) {
            lastAngle = degrees;
            switch (mColorPickerType) {
                case COLORFUL:
                    // Let activity perform changes
                    if (colorChangedListener != null) {
                        // The angle is used directly as the hue, e.g. 240 gives pure blue;
                        // BLACK_WHITE and CUSTOM report nothing.
                        hsv[0] = degrees;
                        colorChangedListener.onColorChanged(Color.HSVToColor(hsv));
                    }
                    break;
                case COLOR_TEMPERATURE:
                    if (temperatureChangedListener != null) {
                        // Maps 0–359 onto the 14 segments 0–13, as drawn. Examples: 0 → 0, 180 →
                        // 7, 359 → 13.
                        int temperature = degrees * 13;
                        temperature /= 334;
                        temperatureChangedListener.onTemperatureChanged(temperature);
                    }
                    break;
            }
        }
    }

    /**
     * Calculate the degrees given the x and y of a vector.
     */
    private double getAngle(float xTouch, float yTouch) {
        // Returns the angle counterclockwise from the positive x axis in 0–360. A touch to the
        // right of center gives 0 and one straight above gives 90. At the exact center, 0/0 gives
        // NaN, which the int casts in the callers turn into 0.
        double angle = 0;

        //Set up coordinates of origin
        xTouch -= mViewCenterX;
        // Moves the origin to the view center and turns y upward, so the quadrant checks use
        // ordinary math axes.
        yTouch = getHeight() - yTouch - mViewCenterY;

        switch (getQuadrant(xTouch, yTouch)) {
            case 1:
                angle = Math.asin(yTouch / Math.hypot(xTouch, yTouch)) * 180 / Math.PI;
                //angle = 0 to 90
                break;
            case 2:
                angle = 180 - Math.asin(yTouch / Math.hypot(xTouch, yTouch)) * 180 / Math.PI;
                //reference angle = 0 to 90

                //angle = 90 to 180
                break;
            case 3: // bet 180 and 270
                // In quadrant 3 the asin is negative, so subtracting it from 180 lands in 180–270.
                angle = 180 - Math.asin(yTouch / Math.hypot(xTouch, yTouch)) * 180 / Math.PI;
                //reference angle = 0 to 90
                //angle = 180 to 270
                break;
            case 4: // between 270 and 360
                // In quadrant 4 the asin is negative, so adding it to 360 lands in 270–360.
                angle = 360 + Math.asin(yTouch / Math.hypot(xTouch, yTouch)) * 180 / Math.PI;
                //reference angle = 0 to 90
                //angle = 270 to 360
                break;
            default:
                //we'll never get here
                break;
        }


        return angle;
    }

    /**
     * 1 is top right, 2 is top left,
     * 3 bottom left, 4 bottom right
     */
    private int getQuadrant(float x, float y) {
        // Points on an axis count as quadrant 1 when x = 0 and y ≥ 0, and as quadrant 4 when y < 0
        // with x ≥ 0.
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    /**
     * Resets the color wheel of this color picker.
     *
     * @param type The new color wheel type.
     */
    public void setColorPickerType(ColorPickerType type) {
        // Before layout the sizes are zero and a zero-sized bitmap cannot be created, so the type
        // is stored and built later in onSizeChanged.
        if (mViewHeight == 0 || mViewWidth == 0) {
            resizeDraw = true;
            resizeType = type;
            return;
        }
        try {
            // Both wheel types share the center image; the other types fall back to the full-panel
            // image set below.
            lastImageRes = R.mipmap.panel_center;
            if (type == ColorPickerType.COLOR_TEMPERATURE) {
                // The temperature wheel uses hard segments, the colorful one a seamless hue ring;
                // both skip the radial whitening and redraw at once.
                setColorPickerType(type, false, false, true);
            } else if (type == ColorPickerType.COLORFUL) {
                setColorPickerType(type, true, false, true);
            } else {
                // Other types drop any wheel, so only the image resource is shown.
                mColorPickerType = type;
                if (mColorWheelBitmap != null) {
                    mColorWheelBitmap.recycle();
                    mColorWheelBitmap = null;
                }
                lastImageRes = R.mipmap.panel_center_auraglow;
            }
            setImageResource(lastImageRes);
        } catch (Exception e) {
            // Any failure, such as a bitmap that still has zero size after padding, is logged, and
            // the view keeps its previous state.
            log.e(e, "setColorPickerType(): type = " + type);
        }
    }

    /**
     * Constructs the color wheel bitmap of this picker:
     * builds the colors for the type, draws them as a sweep gradient
     * (optionally composed with a whitish radial gradient) and
     * places the indicator triangle above the wheel.
     */
    public void setColorPickerType(ColorPickerType type, boolean smooth, boolean radialGradient, boolean updateView) {
        // Builds the wheel straight from the current wheel sizes, so it needs a completed layout;
        // only the one-argument overload defers or catches.
        mColorPickerType = type;
        if (mColorWheelBitmap != null) {
            mColorWheelBitmap.recycle();
            mColorWheelBitmap = null;
        }
        int[] colors = null;
        SweepGradient sweepGradient = null;
        Shader shader;
        // The bitmap is a square the size of the wheel diameter, and the circle below fills it
        // edge to edge.
        final Bitmap colorWheelBitmap = Bitmap.createBitmap(mColorWheelWidth, mColorWheelHeight, Bitmap.Config.ARGB_8888);
        final int cXPos = mColorWheelWidth / 2;
        final int cYPos = mColorWheelHeight / 2;
        final Canvas canvas = new Canvas(colorWheelBitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        switch (mColorPickerType) {
            case COLOR_TEMPERATURE:
                // Run through
            case BLACK_WHITE:
                colors = TEMPERATURE_COLORS;
                // Each color is placed at both the start and the end of its slice, so the sweep is
                // flat inside a slice and jumps at its edges. With 14 colors each slice spans 1/14
                // ≈ 0.0714, e.g. color 1 covers 0.0714–0.1429.
                int[] toColors = new int[colors.length * 2];
                float[] positions = new float[toColors.length];

                float increment = 1.0f / colors.length;
                float lastIncrement = 0;
                int startIndex, endIndex;

                // Each color covers a solid segment of the wheel
                for (int i = 0; i < colors.length; i++) {
                    toColors[i * 2] = colors[i];
                    toColors[i * 2 + 1] = colors[i];
                    startIndex = i * 2;
                    positions[startIndex] = lastIncrement >= 0 ? lastIncrement : 0;
                    lastIncrement += increment;
                    endIndex = i * 2 + 1;
                    positions[endIndex] = lastIncrement <= 1 ? lastIncrement : 1;
                }
                // Float sums can fall just short of 1, so the final stop is pinned to 1.
                positions[positions.length - 1] = 1f;
                sweepGradient = new SweepGradient(cXPos, cYPos, toColors, positions);
                log.w("setColorPickerType(): ", "toColors", Arrays.toString(toColors), "positions", Arrays.toString(positions));
                break;
            case COLORFUL:
                // With smooth set, the hues are 0, 30 … 330 followed by a repeat of red, so the
                // ring has no seam. Without it, the loop fills 0…300 and the last slot gets 330,
                // leaving a jump back to red.
                colors = new int[smooth ? 13 : 12];
                increment = 0;
                float[] baseHSV = new float[]{0.0f, 1.0f, 1.0f};
                for (int i = 0; i < colors.length - 1; i++) {
                    baseHSV[0] = increment;
                    colors[i] = Color.HSVToColor(baseHSV);
                    increment += 30f;
                }
                if (smooth) {
                    colors[12] = colors[0];
                } else {
                    baseHSV[0] = increment;
                    colors[11] = Color.HSVToColor(baseHSV);
                }
                break;
        }
        // Colors stay null only for CUSTOM, which has no case, so no wheel or triangle is built.
        if (colors != null) {
            if (radialGradient) {
                // Create a sweep gradient effect and a radial gradient,
                // which create the rainbow and whitish gradient look.
                if (sweepGradient == null) sweepGradient = new SweepGradient(cXPos, cYPos, colors, null);
                // A white center fading to transparent at the rim; SRC_OVER lays it over the
                // sweep, whitening the colors toward the middle.
                Shader radialGradientShader = new RadialGradient(cXPos, cYPos, mColorWheelWidth / 2, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
                // Perform a composition of the two shaders and set it to the paint
                shader = new ComposeShader(sweepGradient, radialGradientShader, PorterDuff.Mode.SRC_OVER);
            } else {
                shader = sweepGradient == null ? new SweepGradient(cXPos, cYPos, colors, null) : sweepGradient;
            }
            paint.setShader(shader);
            canvas.drawCircle(cXPos, cYPos, mColorWheelRadius, paint);
            mColorWheelBitmap = colorWheelBitmap;
            if (updateView) {
                invalidate();
            }
            if (mColorWheelBitmap != null) {
                // The triangle side is 4% of the view width, and its height is half-side × √3
                // (equilateral). Example: width 576 gives side 23, half 11, height 19, with the
                // point touching the top of the wheel.
                int triangleLength = mViewWidth * TRIANGLE_PERCENT / 100;
                int triangleHalfLength = triangleLength / 2;
                int triangleHeight = (int) ((triangleLength / 2) * Math.sqrt(3));
                int bitmapYPos = (mViewHeight - mColorWheelBitmap.getHeight()) / 2;
                triangle.reset();
                triangle.moveTo(mViewCenterX, bitmapYPos);
                triangle.lineTo(mViewCenterX + triangleHalfLength, bitmapYPos - triangleHeight);
                triangle.lineTo(mViewCenterX - triangleHalfLength, bitmapYPos - triangleHeight);
                triangle.close();
            }
        }

    }

    /**
     * The different types of custom color wheels which can be chosen for the ColorPickerImageView.
     */
    public enum ColorPickerType {

        /**
         * Each type has a byte code, which valueOf(byte) maps back to the type.
         */
        COLORFUL((byte) 0x0),
        COLOR_TEMPERATURE((byte) 0x1),
        BLACK_WHITE((byte) 0x2),
        CUSTOM((byte) 0x3);

        public final byte value;

        ColorPickerType(byte value) {
            this.value = value;
        }

        /**
         * Returns null for a byte that matches no type.
         */
        public static ColorPickerType valueOf(byte value) {
            ColorPickerType result = null;
            for (ColorPickerType item : ColorPickerType.values()) {
                if (item.value == value) {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }

    public interface OnColorChangedListener {

        /**
         * Universal listener for color changes for ColorPickerViews.
         *
         * @param color The new color value no matter what type the color picker is using.
         */
        void onColorChanged(int color);
    }

    /**
     * Receives the segment index 0–13 computed in notifyChange(int).
     */
    public interface OnTemperatureChangedListener {
        void onTemperatureChanged(int temperature);
    }

    private static final int TRIANGLE_PERCENT = 4;

    /**
     * Resetting lastAngle to -1 forces the current rotation to be reported again even if it has
     * not changed.
     */
    public void notifyChange() {
        lastAngle = -1;
        notifyChange(mDegrees);
    }

    /**
     * The resource id last passed to setImageResource; it is set on every type change.
     */
    int lastImageRes = R.mipmap.panel_center_auraglow;
}
