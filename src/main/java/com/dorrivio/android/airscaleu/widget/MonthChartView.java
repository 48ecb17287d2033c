/*
 * A custom View that draws a line chart of per-item values with a dot on each point. updateData
 * stores the values, with non-positive ones kept as 0 and drawn as gaps, builds a six-entry y
 * scale that depends on type, and requests a redraw. onMeasure sets the drawing height, band
 * height and item slot width. onDraw maps each positive value to a slot-centred x and a y, using
 * per-band interpolation for type 1 and a single linear range for other types. getItemData formats
 * a stored value and needs updateData to have stored data first, because dataValue starts null.
 */
package com.dorrivio.android.airscaleu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.dorrivio.android.airscaleu.utils.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MonthChartView extends View {
    private Paint mTextPaint;
    private Paint mChartPaint;
    private Paint mPointPaint;
    private Paint mPurplePaint;

    /**
     * Number of y bands; scaleValue holds LEVEL_SMALL + 1 boundaries, and onMeasure splits the
     * height into LEVEL_SMALL + 1 rows.
     */
    private final int LEVEL_SMALL = 5;
    /**
     * Step between scale boundaries for types other than 1 and 4.
     */
    private final int LEVEL_BIG = 20;
    private int chartMaxValue = 0;
    private int chartMinValue = 0;
    private int[] scaleValue = new int[LEVEL_SMALL + 1];

    private float[] dataValue = null;
    private Path valuePath = null;
    private int monthSelectPos = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Pixel height of one band, used by the type 1 interpolation.
     */
    private int textVerSpace = 0;
    private int textHorStart = 0;
    private int textHeight = 0;
    private int itemWidth = 0;
    private int type = 0;

    /**
     * One reusable point per data index, filled only by the type 1 drawing; with 35 preallocated,
     * type 1 can draw at most 35 values.
     */
    private List<Point> points = new ArrayList<>();


    public MonthChartView(Context context) {
        this(context, null);
    }

    public MonthChartView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Setting.isDarkMode ? Color.WHITE : Color.BLACK);
        mTextPaint.setTextSize(13 * context.getResources().getDisplayMetrics().density);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // top is negative, so descent minus top gives the full glyph box height, rounded up.
        textHeight = (int) Math.ceil(fm.descent - fm.top);

        mChartPaint = new Paint();
        mChartPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        mChartPaint.setAntiAlias(true);
        mChartPaint.setColor(Color.parseColor("#4a4a4a"));
        mChartPaint.setStyle(Paint.Style.STROKE);

        mPointPaint = new Paint();
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setColor(Setting.isDarkMode ? Color.WHITE : Color.BLACK);

        mPurplePaint = new Paint();
        mPurplePaint.setStyle(Paint.Style.FILL);
        mPurplePaint.setColor(Color.parseColor("#5E51FE"));
        mPurplePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density); // purple line width

        valuePath = new Path();
        // 30 dp in pixels.
        textHorStart = (int) (30 * context.getResources().getDisplayMetrics().density);

        // 创建35个可复用的点
        for (int i = 0; i < 35; i++) {
            points.add(new Point());
        }
    }

    public String getItemData(int itemPos) {
        // Indices outside the stored range return "0.00"; Locale.CHINA keeps the decimal separator
        // a dot.
        if ((itemPos < dataValue.length) && itemPos >= 0) {
            // Types 1 and 4 show two decimals and the others show one; for example, 72.456 is
            // shown as "72.46" for type 1.
            if (type == 1 || type == 4) {
                return String.format(Locale.CHINA, "%.2f", dataValue[itemPos]);
            } else {
                return String.format(Locale.CHINA, "%.1f", dataValue[itemPos]);
            }
        } else {
            return "0.00";
        }
    }

    public void updateMonthPos(int monthSelectPos) {
        // Only stores the position; no redraw is requested.
        this.monthSelectPos = monthSelectPos;
    }

    public void updateData(List<Float> values, float baseVal, int monthSelectPos, int type) {
        this.monthSelectPos = monthSelectPos;
        this.type = type;
        // For null or empty input the previous values and scale stay in place, although
        // monthSelectPos and type were already replaced above.
        if (null == values || values.size() <= 0) {
            return;
        }

        this.dataValue = new float[values.size()];
        // reset
        for (int i = 0, len = this.dataValue.length; i < len; i++) {
            this.dataValue[i] = 0f;
        }

        // 计算scale
        int minVal = Integer.MAX_VALUE;
        int maxVal = Integer.MIN_VALUE;
        float val = 0f;
        for (int i = 0, len = values.size(); i < len; i++) {
            val = values.get(i).floatValue();
            // Non-positive entries stay 0 in dataValue, and both drawing branches skip them.
            if (val <= 0) {
                continue;
            }

            if (minVal > val) {
                minVal = (int) val;
            }

            if (maxVal < val) {
                maxVal = (int) val;
            }

            if (i < this.dataValue.length) {
                this.dataValue[i] = val;
            }
        }

        float minCheckedValue = 0f;
        int diffVal = 0;
        if (type == 1) {
            diffVal = 5;

            int truncatedBase = (int) baseVal;
            // Rounds the base down to a multiple of 5: a base of 72.8 truncates to 72 and becomes
            // 70, giving the scale {0, 65, 70, 75, 80, 85} and chartMaxValue 90.
            minCheckedValue = truncatedBase - (truncatedBase % 5);
            this.scaleValue[0] = 0;
            this.scaleValue[1] = (int) (minCheckedValue - 5);
            this.scaleValue[2] = (int) (minCheckedValue);
            this.scaleValue[3] = (int) (minCheckedValue + 5);
            this.scaleValue[4] = (int) (minCheckedValue + 10);
            this.scaleValue[5] = (int) (minCheckedValue + 15);
        } else if (type == 4) {
            diffVal = 2;

            this.scaleValue[0] = 0;
            this.scaleValue[1] = 2;
            this.scaleValue[2] = 4;
            this.scaleValue[3] = 6;
            this.scaleValue[4] = 8;
            this.scaleValue[5] = 10;
        } else {
            diffVal = 20;
            // base-scale
            this.scaleValue[0] = 0;
            for (int i = 1; i < this.scaleValue.length; i++) {
                // Builds the scale 0, 20, 40, 60, 80, 100, so chartMaxValue becomes 120.
                this.scaleValue[i] = this.scaleValue[i - 1] + LEVEL_BIG;
            }
        }

        this.chartMinValue = this.scaleValue[0];
        // The top of the range is one more step above the last boundary; type 4 gives 10 + 2 = 12.
        this.chartMaxValue = this.scaleValue.length > 0 ? this.scaleValue[this.scaleValue.length - 1] + diffVal : 0;

        Log.e("MonthChartView", this.chartMinValue + " == " + this.chartMaxValue);

        // postInvalidate schedules onDraw and can be called from any thread.
        this.postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.width = MeasureSpec.getSize(widthMeasureSpec);
        this.height = MeasureSpec.getSize(heightMeasureSpec);
        // The bottom 20 dp is reserved; a 300 px view at density 2 leaves a height of 260 and a
        // textVerSpace of 260 / 6 = 43.
        this.height = this.height - (int) (20 * getResources().getDisplayMetrics().density);
        this.textVerSpace = this.height / (1 + LEVEL_SMALL);
        // Each data index gets a 30 dp slot horizontally.
        this.itemWidth = (int) (30 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dataValue == null || dataValue.length <= 0) {
            return;
        }

        if (type == 1) {
            valuePath.reset();
            boolean first = true;
            float y = 0f, x = 0f;

            // init points
            Point cp = null;
            for (int i = 0; i < dataValue.length; i++) {
                y = 0f;
                float value = dataValue[i];
                cp = points.get(i);
                cp.x = 0;
                cp.y = 0;

                // The point was reset to (0, 0) above, so the dot loop later skips this entry.
                if (value <= 0) {
                    continue;
                }

                // 计算当前值落到了哪个范围
                for (int j = 1; j < scaleValue.length; j++) {
                    if (value <= scaleValue[j]) {
                        y = height - (textVerSpace * (j - 1)) - (textVerSpace * ((value - scaleValue[j - 1]) / (scaleValue[j] - scaleValue[j - 1])));
                        break;
                    }
                }

                // itemWidth / 2 is integer division, so x is the centre of slot i; with itemWidth
                // 60, i = 2 gives 30 + 120 = 150.
                x = itemWidth / 2 + itemWidth * i;
                if (first) {
                    first = false;
                    valuePath.moveTo(x, y);
                } else {
                    valuePath.lineTo(x, y);
                }

                cp.x = (int) x;
                cp.y = (int) y;
            }

            canvas.drawPath(valuePath, mChartPaint);

            // 绘制点
            for (int i = 0; i < dataValue.length; i++) {
                Point p = points.get(i);
                // Entries left at zero or non-positive coordinates, including any with y 0, get no
                // dot.
                if (p.x <= 0 || p.y <= 0) continue;
                // The radius is 10 raw pixels and does not scale with density.
                canvas.drawCircle(p.x, p.y, 10, mPointPaint);
            }
        } else {
            valuePath.reset();
            boolean first = true;
            float y = 0f, x = 0f;

            for (int i = 0; i < dataValue.length; i++) {
                if (dataValue[i] <= 0) {
                    continue;
                }
                x = itemWidth / 2 + itemWidth * i;

                // Linear mapping over the whole height: with the default scale (0 to 120) and
                // height 260, the value 60 gives y = 130, and values above 120 land above the top
                // edge.
                y = height * (1 - ((dataValue[i] - chartMinValue) / (chartMaxValue - chartMinValue)));

                if (first) {
                    first = false;
                    valuePath.moveTo(x, y);
                } else {
                    valuePath.lineTo(x, y);
                }
            }
            canvas.drawPath(valuePath, mChartPaint);

            for (int i = 0; i < dataValue.length; i++) {
                if (dataValue[i] <= 0) {
                    continue;
                }
                // Recomputes the same coordinates as the path loop, so each dot sits on a line
                // vertex.
                float cx = itemWidth / 2 + itemWidth * i;
                float cy = height * (1 - ((dataValue[i] - chartMinValue) / (chartMaxValue - chartMinValue)));
                canvas.drawCircle(cx, cy, 10, mPointPaint);
            }
        }
    }
}
