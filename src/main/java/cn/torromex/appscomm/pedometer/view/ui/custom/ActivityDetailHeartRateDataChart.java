/*
 * Draws one day of heart-rate samples as a smooth curve over an hour-labelled time axis, with a
 * fixed value grid, dashed max/min threshold lines read from SpConfig, and a tooltip marker on the
 * selected sample. setData sorts the samples and sets the day bounds, and init maps every sample
 * to a pixel point in pointList; a one-shot layout listener records the view size and runs init
 * once the view has a size. The visible window is min_time..max_time inside the day bounds
 * MIN_TIME..MAX_TIME. Any change to the window must be followed by clearing and rebuilding
 * pointList, then invalidating. A single finger selects the nearest sample and pans the window,
 * two fingers zoom around their midpoint, and ACTION_UP commits the window as the base for the
 * next gesture.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.model.HeartRateData;
import cn.torromex.appscomm.pedometer.model.PointData;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DateUtils2;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityDetailHeartRateDataChart extends View {
    private String TAG = getClass().getSimpleName();

    /**
     * Gesture state set by onTouchEvent: ACTION_MOVE pans in DRAG, rescales in ZOOM and does
     * nothing in NONE.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;


    /**
     * Day bounds set by setData; panning and zooming clamp the visible window to them.
     */
    private long MAX_TIME;
    private long MIN_TIME;

    /**
     * min_time/max_time are the visible window, static_min/static_max the window when the gesture
     * began, touch_time the zoom pivot, and total_time the window width used to turn drag pixels
     * into time.
     */
    private long max_time, min_time, static_max, static_min,
            touch_time, total_time;
    /**
     * Drag x positions (prevx is fixed at ACTION_DOWN), finger spacings at pinch start and now,
     * and the clamped zoom factor.
     */
    private float curx, prevx, curd, prevd, rate;
    /**
     * linex indexes both pointList and heartRateDatas for the tooltip; it starts at 0, so the
     * first sample is marked before any touch.
     */
    private int linex, midx;
    /**
     * Filled by the layout listener; every mapping between time and pixels divides by self_width.
     */
    int self_width, self_height, self_left, self_right;
    /**
     * Values 0..250 map onto the view height, top to bottom.
     */
    private int min_val = 0;
    private int max_val = 250;

    /**
     * Pixel positions in the same order and at the same indexes as heartRateDatas;
     * convertData2Point only appends, so callers clear it first.
     */
    private List<PointData> pointList = new ArrayList<>();
    List<HeartRateData> heartRateDatas;
    boolean isFirstDraw = true;
    Rect layoutRect = new Rect();

    private Paint mPaint;
    private Paint mLinePaint = new Paint();
    private Paint mTextRectPaint;
    private Paint mTimeBgPaint;
    private Paint mTimeTextPaint;
    private Paint mValueLinePaint;
    private Paint mMinMaxLinePaint;
    // 最大心率线的心率值
    private int topLine = 180;
    // 最小心率线的心率值
    private int bottomLine = 40;

    private long minTime;
    private long maxTime;

    private Path path = new Path();
    /**
     * Reused per segment by onDraw, so drawing creates no new control points.
     */
    private PointData p3 = new PointData(), p4 = new PointData();
    private Path dottedPath = new Path();
    /**
     * 12 px dash, 6 px gap, phase 1, for the threshold lines.
     */
    PathEffect goalEffects = new DashPathEffect(new float[]{12, 6}, 1);

    /**
     * Reused tooltip shapes, rebuilt on each drawLine call.
     */
    private RectF textRoundRect = new RectF();
    private PointF[] trianglePoints = new PointF[]{new PointF(), new PointF(), new PointF()};
    private Path trianglePath = new Path();

    /**
     * All three constructors set up the same paints, all text at 10sp, and then register the
     * layout listener through initLength.
     */
    public ActivityDetailHeartRateDataChart(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mLinePaint.setAntiAlias(true);
        mLinePaint.setTextSize(DateUtils.spToPx(getContext(), 10f));
        mLinePaint.setColor(getResources().getColor(R.color.color_activity_detail_solid_line_bg));

        mTextRectPaint = new Paint();
        mTextRectPaint.setAntiAlias(true);
        mTextRectPaint.setTextSize(DateUtils.spToPx(getContext(), 10f));

        mTimeBgPaint = new Paint();
        mTimeBgPaint.setAntiAlias(true);
        mTimeBgPaint.setAntiAlias(true);
        mTimeBgPaint.setDither(true);

        mTimeTextPaint = new Paint();
        mTimeTextPaint.setAntiAlias(true);
        mTimeTextPaint.setTextSize(DateUtils.spToPx(getContext(), 10f));
        mTimeTextPaint.setColor(getResources().getColor(R.color.color_activity_detail_chart_XYtext_bg));

        mValueLinePaint = new Paint();
        mValueLinePaint.setTextSize(20f);
        mValueLinePaint.setAntiAlias(true);
        mValueLinePaint.setColor(getResources().getColor(R.color.color_activity_detail_heart_rate_max));

        mMinMaxLinePaint = new Paint();
        mMinMaxLinePaint.setAntiAlias(true);
        mMinMaxLinePaint.setAntiAlias(true);
        mMinMaxLinePaint.setDither(true);
        mMinMaxLinePaint.setPathEffect(goalEffects);
        mMinMaxLinePaint.setStyle(Paint.Style.STROKE);
        mMinMaxLinePaint.setStrokeWidth(1);

        initLength();
    }

    public ActivityDetailHeartRateDataChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mLinePaint.setAntiAlias(true);
        mLinePaint.setTextSize(DateUtils.spToPx(getContext(), 10f));
        mLinePaint.setColor(getResources().getColor(R.color.color_activity_detail_solid_line_bg));

        mTextRectPaint = new Paint();
        mTextRectPaint.setAntiAlias(true);
        mTextRectPaint.setTextSize(DateUtils.spToPx(getContext(), 10f));

        mTimeBgPaint = new Paint();
        mTimeBgPaint.setAntiAlias(true);
        mTimeBgPaint.setAntiAlias(true);
        mTimeBgPaint.setDither(true);

        mTimeTextPaint = new Paint();
        mTimeTextPaint.setAntiAlias(true);
        mTimeTextPaint.setTextSize(DateUtils.spToPx(getContext(), 10f));
        mTimeTextPaint.setColor(getResources().getColor(R.color.color_activity_detail_chart_XYtext_bg));

        mValueLinePaint = new Paint();
        mValueLinePaint.setTextSize(20f);
        mValueLinePaint.setAntiAlias(true);
        mValueLinePaint.setColor(getResources().getColor(R.color.color_activity_detail_heart_rate_max));

        mMinMaxLinePaint = new Paint();
        mMinMaxLinePaint.setAntiAlias(true);
        mMinMaxLinePaint.setAntiAlias(true);
        mMinMaxLinePaint.setDither(true);
        mMinMaxLinePaint.setPathEffect(goalEffects);
        mMinMaxLinePaint.setStyle(Paint.Style.STROKE);
        mMinMaxLinePaint.setStrokeWidth(1);

        initLength();
    }

    public ActivityDetailHeartRateDataChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mLinePaint.setAntiAlias(true);
        mLinePaint.setTextSize(DateUtils.spToPx(getContext(), 10f));
        mLinePaint.setColor(getResources().getColor(R.color.color_activity_detail_solid_line_bg));

        mTextRectPaint = new Paint();
        mTextRectPaint.setAntiAlias(true);
        mTextRectPaint.setTextSize(DateUtils.spToPx(getContext(), 10f));

        mTimeBgPaint = new Paint();
        mTimeBgPaint.setAntiAlias(true);
        mTimeBgPaint.setAntiAlias(true);
        mTimeBgPaint.setDither(true);

        mTimeTextPaint = new Paint();
        mTimeTextPaint.setAntiAlias(true);
        mTimeTextPaint.setTextSize(DateUtils.spToPx(getContext(), 10f));
        mTimeTextPaint.setColor(getResources().getColor(R.color.color_activity_detail_chart_XYtext_bg));

        mValueLinePaint = new Paint();
        mValueLinePaint.setTextSize(20f);
        mValueLinePaint.setAntiAlias(true);
        mValueLinePaint.setColor(getResources().getColor(R.color.color_activity_detail_heart_rate_max));

        mMinMaxLinePaint = new Paint();
        mMinMaxLinePaint.setAntiAlias(true);
        mMinMaxLinePaint.setAntiAlias(true);
        mMinMaxLinePaint.setDither(true);
        mMinMaxLinePaint.setPathEffect(goalEffects);
        mMinMaxLinePaint.setStyle(Paint.Style.STROKE);
        mMinMaxLinePaint.setStrokeWidth(1);

        initLength();
    }

    /**
     * Orders samples by ascending timestamp so consecutive points run left to right, which the
     * segment-by-segment curve in onDraw needs.
     */
    Comparator<HeartRateData> comparator = new Comparator<HeartRateData>() {
        @Override
        public int compare(HeartRateData lhs, HeartRateData rhs) {
            return (int) (lhs.timestamp - rhs.timestamp);
        }
    };

    /**
     * The caller's list is sorted in place and kept by reference; null becomes an empty list. init
     * then resets the window to the whole day and rebuilds pointList.
     */
    public void setData(List<HeartRateData> heartRateDatas, Calendar startCalendar) {
        if (heartRateDatas != null) {
            Collections.sort(heartRateDatas, comparator);
            this.heartRateDatas = heartRateDatas;
        } else {
            this.heartRateDatas = new ArrayList<>();
        }

        this.MIN_TIME = DateUtils2.getDayStartTime(startCalendar);
        this.MAX_TIME = DateUtils2.getDayEndTime(startCalendar);

        getMaxMinTime();
        setLineValue();
        postInvalidate();

        init();
    }

    /**
     * Finds the earliest and latest sample, using 0 as "not set yet"; with no samples both stay 0.
     * Example: timestamps 100, 50, 200 give min 50 and max 200. Dragging uses these to stop the
     * window leaving the data.
     */
    private void getMaxMinTime() {
        this.maxTime = 0;
        this.minTime = 0;

        if (heartRateDatas != null && heartRateDatas.size() > 0) {
            for (HeartRateData data : heartRateDatas) {
                this.maxTime = this.maxTime == 0 ? data.timestamp : this.maxTime;
                this.minTime = this.minTime == 0 ? data.timestamp : this.minTime;

                this.maxTime = data.timestamp > this.maxTime ? data.timestamp : this.maxTime;
                this.minTime = data.timestamp < this.minTime ? data.timestamp : this.minTime;
            }
        }
    }

    /**
     * Thresholds come from stored settings and are cast to Integer; drawYAxis draws them as the
     * dashed Max and Min lines.
     */
    private void setLineValue() {
        this.bottomLine =  (Integer) SpConfig.getValue("heartrate_min", 2);
        this.topLine   =  (Integer) SpConfig.getValue("heartrate_max", 2);
    }

    /**
     * x is linear within the visible window: x = (t - min_time) * width / (max_time - min_time),
     * so samples outside the window get x below 0 or past the width and are still kept. Example:
     * width 1080, window of 86400, sample 43200 after min_time gives x = 540. y = (250 - rate) *
     * height / 250, raised by two text heights plus 5 px to clear the axis band; with height 500,
     * a rate of 100 maps to 300 before that raise.
     */
    private void convertData2Point() {
        float xRatio = self_width / (float) (max_time - min_time);
        float yRatio = self_height / (float) (max_val - min_val);
        for (HeartRateData data : heartRateDatas) {
            float x = (data.timestamp - min_time) * xRatio;
            float y = (max_val - data.heartRate) * yRatio -2f*getTextHeight() -5;
            pointList.add(new PointData(x, y));
        }
    }

    /**
     * Size is only known after layout, so the first init that can place points runs from this
     * listener rather than from the constructor.
     */
    public void initLength() {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // layoutRect is in the view's own coordinates and positions the x-axis band, while
                // self_left/self_right are the view's position in its parent.
                getDrawingRect(layoutRect);

                self_width = getWidth();
                self_height = getHeight();
                self_left = getLeft();
                self_right = getRight();
                // Runs only once, on the first layout that reports a size. An empty list is set up
                // so drawing works if setData has not supplied one. The listener then removes itself. Later layouts
                // do not update self_width or self_height.
                if (isFirstDraw && self_width > 0 && self_height > 0) {
                    if (heartRateDatas == null) {
                        heartRateDatas = new ArrayList<>();
                    }
                    init();
                    isFirstDraw = false;
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Resets the window to the full day and makes it the gesture base, discarding any pan or zoom.
     */
    final void init() {
        setLineValue();

        max_time = MAX_TIME;
        min_time = MIN_TIME;

        total_time = max_time - min_time;
        static_min = min_time;
        static_max = max_time;

        pointList.clear();
        convertData2Point();
        invalidate();

        mPaint.setColor(Color.parseColor("#666666"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);

        // Calls performClick, so any attached click listener runs each time init runs.
        performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Axes and grid are drawn first and the marker next, so the curve lies on top of both.
        drawXAxis(canvas);
        drawYAxis(canvas);
        drawLine(canvas);
        if (heartRateDatas != null && heartRateDatas.size() > 0) {
            mPaint.setColor(Color.parseColor("#bb0000"));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);

            // connect neighbouring points with a smooth cubic curve
            for (int i = 0; i < pointList.size() - 1; i++) {
                PointData point = pointList.get(i);
                PointData next = pointList.get(i + 1);
                float startpointx = point.x;
                float startpointy = point.y;
                float endpointx = next.x;
                float endpointy = next.y;
                float ctr1x = (startpointx + endpointx) / 2;
                float ctr1y = startpointy;
                float ctr2x = ctr1x;
                float ctr2y = endpointy;
                p3.y = ctr1y;
                p3.x = ctr1x;
                p4.y = ctr2y;
                p4.x = ctr2x;
                path.reset();
                path.moveTo(startpointx, startpointy);
                path.cubicTo(p3.x, p3.y, p4.x, p4.y, endpointx, endpointy);
                canvas.drawPath(path, mPaint);
            }
        }
    }

    /**
     * Draws the selected-sample marker: a vertical line from the top down to the axis strip, a
     * rounded box with time and "BPM" value centred on the point, and a pointer below the box. If
     * linex is outside the lists, the exception is caught and printed and the rest of onDraw still
     * runs.
     */
    private void drawLine(Canvas canvas) {
        try {

            if (linex >= 0 && pointList != null && pointList.size() > 0) {
                mPaint.setTextAlign(Paint.Align.LEFT);

                mPaint.setColor(Color.parseColor("#000000"));
                canvas.drawLine(pointList.get(linex).x, 0, pointList.get(linex).x, self_height - 2 * getTextHeight() - 5
                        , mValueLinePaint);

                // The box is 15 digit widths wide and centred on the point; with a 6 px digit it
                // is 90 px wide, from x - 45 to x + 45.
                float roundRectAndTriangleWidth = 15 * getOneTextWidth();
                float top = 3.5f * getTextHeight();
                float left = pointList.get(linex).x - roundRectAndTriangleWidth / 2f;
                float right = roundRectAndTriangleWidth / 2f + pointList.get(linex).x;

                // Reads heartRateDatas at the same index as pointList, which holds because both
                // share one order.
                String timeText = DateUtils.formatDate(heartRateDatas.get(linex).timestamp, 20, true);
                String heartRateValue = heartRateDatas.get(linex).heartRate + " BPM";

                mTextRectPaint.setFakeBoldText(false);
                // round rect
                mTextRectPaint.setColor(getResources().getColor(R.color.color_activity_detail_round_rect_bg));
                textRoundRect.set(left, 0f, right, top);
                canvas.drawRoundRect(textRoundRect, DateUtils.dp(30f), DateUtils.dp(30f),
                        mTextRectPaint);
                // time
                mTextRectPaint.setColor(getResources().getColor(R.color.color_activity_detail_round_rect_text_bg));
                canvas.drawText(
                        timeText
                        , left + roundRectAndTriangleWidth * 0.5f - getTextWidth(timeText) * 0.5f
                        , 1.5f * getTextHeight()
                        , mTextRectPaint);
                // value
                mTextRectPaint.setFakeBoldText(true);
                canvas.drawText(
                        heartRateValue
                        , left + roundRectAndTriangleWidth * 0.5f - getTextWidth(heartRateValue) * 0.5f
                        , 3 * getTextHeight()
                        , mTextRectPaint);

                // triangle
                float triangleWidth = roundRectAndTriangleWidth/5f;
                float triangleHeight = 1f * getTextHeight();

                trianglePoints[0].set(left + roundRectAndTriangleWidth * 0.5f - triangleWidth * 0.5f, top);
                trianglePoints[1].set(left + roundRectAndTriangleWidth * 0.5f + triangleWidth * 0.5f, top);
                trianglePoints[2].set(left + roundRectAndTriangleWidth * 0.5f, top + triangleHeight);

                trianglePath.reset();
                trianglePath.moveTo(trianglePoints[0].x, trianglePoints[0].y);
                trianglePath.quadTo(trianglePoints[0].x, trianglePoints[0].y, trianglePoints[1].x, trianglePoints[1].y);
                trianglePath.quadTo(trianglePoints[1].x, trianglePoints[1].y, trianglePoints[2].x, trianglePoints[2].y);

                mTextRectPaint.setFakeBoldText(false);
                mTextRectPaint.setColor(getResources().getColor(R.color.color_activity_detail_round_rect_bg));
                canvas.drawPath(trianglePath, mTextRectPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a band two text heights tall at the bottom, then labels even hours 0 to 22. Each
     * hour's time is built by parsing min_time's date plus "HH:00:00" and dividing by 1000 to
     * match the sample units. Labels for hours outside the window land off-screen, and an hour
     * equal to min_time is skipped because the test is strict. Example: window 86400 wide, view
     * 1080 px, hour 12 at 43200 gives x = 540 minus half the label width.
     */
    private void drawXAxis(Canvas canvas) {
        mTimeBgPaint.setColor(getResources().getColor(R.color.color_activity_detail_chart_x_bg));
        canvas.drawRect(layoutRect.left, layoutRect.bottom - 2f * getTextHeight(), layoutRect.right, layoutRect.bottom, mTimeBgPaint);
        int preHour = 2;
        String minTimeDateString = DateUtils.formatDate(min_time, 2, true);
        float xAxisRatio = self_width / (float) (max_time - min_time);
        float textStartPointY = layoutRect.bottom - 0.5f * getTextHeight();

        for (int i = 0; i < 24; i += preHour) {
            long timeStamp = DateUtils.parseDate(minTimeDateString + " " + DateUtils.formatTwoDigits(i) + ":00:00", 1) / 1000;
            if (timeStamp > min_time) {
                float textStartPointX = (float) ((timeStamp - min_time) * xAxisRatio - 0.5 * getTextWidth("" + i));
                canvas.drawText(i + "", textStartPointX , textStartPointY, mTimeTextPaint);
            }
        }

        // A 5 px border strip right above the band, the same 5 px that point and grid positions
        // are raised by.
        mTimeBgPaint.setColor(getResources().getColor(R.color.color_activity_detail_border_bg));
        canvas.drawRect(layoutRect.left, layoutRect.bottom - (2f * getTextHeight() + 5f), layoutRect.right, layoutRect.bottom - 2f * getTextHeight(), mTimeBgPaint);
    }

    /**
     * Grid values 220, 165, 110 and 55 use the same y mapping as the samples, so lines meet the
     * curve at matching values. Labels are right-aligned to end at x = 80, and lines run from x =
     * 90. Example: height 500 puts 220 at 60 px before the text-height raise.
     */
    private void drawYAxis(Canvas canvas) {
        mPaint.setTextSize(DateUtils.spToPx(getContext(), 10f));
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.color_activity_detail_chart_XYtext_bg));
        mLinePaint.setColor(getResources().getColor(R.color.color_activity_detail_solid_line_bg));
        float yRatio = self_height / (float) (max_val - min_val);
        int text;
        float verticalY;

        // Y axis labels and grid lines
        for (int i = 0; i < 4; i++) {
            text = 220 - i * 55;

            float textX = 80;
            verticalY = (max_val - text) * yRatio - 2*getTextHeight() - 5;
            float textY = verticalY + 0.5f * getTextHeight();

            canvas.drawText(text + "", textX, textY, mPaint);
            canvas.drawLine(90, verticalY, self_width, verticalY, mLinePaint);
        }

        verticalY = (max_val - topLine) * yRatio - 2*getTextHeight();
        mPaint.setColor(getResources().getColor(R.color.color_activity_detail_heart_rate_max));
        mMinMaxLinePaint.setColor(getResources().getColor(R.color.color_activity_detail_heart_rate_max));
        drawDottedLine(canvas, 20, verticalY, self_right - 20, mMinMaxLinePaint);
        // mPaint is still right-aligned here, so "Max" and "Min" end at x = 90, 5 px above their
        // dashed lines.
        canvas.drawText("Max", 90,verticalY - 5, mPaint);

        mPaint.setColor(getResources().getColor(R.color.color_activity_detail_heart_rate_min));
        mMinMaxLinePaint.setColor(getResources().getColor(R.color.color_activity_detail_heart_rate_min));
        verticalY = (max_val - bottomLine) * yRatio - 2*getTextHeight();
        drawDottedLine(canvas,20, verticalY, self_right - 20, mMinMaxLinePaint);
        canvas.drawText("Min", 90, verticalY - 5, mPaint);
    }

    /**
     * Draws a path rather than a plain line, so the paint's dash effect gives a dashed line.
     */
    private void drawDottedLine(Canvas canvas, float startX, float verticalY, float endX, Paint paint) {
        dottedPath.reset();
        dottedPath.moveTo(startX, verticalY);
        dottedPath.lineTo(endX, verticalY);
        canvas.drawPath(dottedPath, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Selects the nearest sample for the marker and records where the drag started.
                mode = DRAG;
                prevx = event.getX();
                linex = getClosestValueIndex(prevx);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to zoom, moves the marker to index 0, and records the
                // time under the finger midpoint as the pivot.
                mode = ZOOM;
                linex = 0;
                midx = ((int) (event.getX(0) + event.getX(1))) / 2;
                touch_time = x2Timestamp(midx);
                if (event.getPointerCount() > 1) {
                    prevd = spacing(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    curx = event.getX();
                    // shift the visible time range by the dragged distance
                    int deltaX = (int) ((float) (total_time / self_width) * (int) (prevx - curx));
                    long temp_min_tm = deltaX + static_min;
                    long temp_max_tm = deltaX + static_max;
                    // Ignores a move that would put the whole window after the last sample or
                    // before the first.
                    if (temp_min_tm > maxTime || temp_max_tm < minTime) {
                        break;
                    }

                    long bak_min_tm = min_time;
                    long bak_max_tm = max_time;

                    // Each end is clamped to the day on its own, which can shrink the window. If
                    // it would drop under 3600, the earlier window is restored and the move is
                    // ignored.
                    min_time = temp_min_tm > MIN_TIME ? temp_min_tm : MIN_TIME;
                    max_time = temp_max_tm < MAX_TIME ? temp_max_tm : MAX_TIME;

                    if (Math.abs(max_time - min_time) < 3600) {
                        min_time = bak_min_tm;
                        max_time = bak_max_tm;
                        break;
                    }

                    pointList.clear();
                    convertData2Point();
                    invalidate();

                } else if (mode == ZOOM) {
                    curd = spacing(event);
                    // rate is start spacing over current spacing, so spreading the fingers gives
                    // rate below 1 and zooms in. Example: 200 px to 400 px gives 0.5, halving the
                    // window. It is clamped to 0.1..10.
                    rate = prevd / curd;
                    rate = rate > 10 ? 10 : rate;
                    rate = rate < 0.1f ? 0.1f : rate;
                    if((static_max - static_min)* rate < (float) 3600){
                        // 缩放后的时间范围不得少于一小时
                        return true;
                    }
                    changeTimeRange();
                    pointList.clear();
                    convertData2Point();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Commits the current window as the base for the next drag or zoom.
                static_max = max_time;
                static_min = min_time;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After a finger lifts the mode is NONE, so the remaining finger does nothing
                // until a new ACTION_DOWN.
                mode = NONE;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Euclidean distance between the first two pointers; only called with at least two.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Inverse of the x mapping: with width 1080 and window 0..86400, x = 540 gives 43200.
     */
    private long x2Timestamp(float x) {
        return (long) ((max_time - min_time) * (x / (float) self_width) + min_time);
    }

    /**
     * Scales each end's distance from the pivot by rate, so the pivot keeps its time. Example:
     * base 0..86400, pivot 43200, rate 0.5 gives 21600..64800. The result is then clamped to the
     * day, and total_time is updated for later drags.
     */
    private void changeTimeRange() {
        min_time = (long)(touch_time - (touch_time - static_min) * rate);
        max_time = (long)(touch_time + (static_max - touch_time) * rate);
        if(min_time <= MIN_TIME) min_time = MIN_TIME;
        if(max_time >= MAX_TIME) max_time = MAX_TIME;
        total_time = max_time - min_time;
    }

    /**
     * Linear search for the smallest |target - x|; ties keep the earlier index. The starting gap
     * is self_width, so with no points, or none that close, it returns 0.
     */
    private int getClosestValueIndex(float target) {
        float value = 0;
        float instanceGap = self_width;
        for (int i = 0; i < pointList.size(); i++) {
            float currentGap = Math.abs(target - pointList.get(i).x);
            if (currentGap < instanceGap) {
                instanceGap = currentGap;
                value = i;
            }
        }
        return (int) value;
    }

    /**
     * Line height of the 10sp time paint, rounded up, less 2 px; every vertical offset in the
     * chart is a multiple of it.
     */
    private float getTextHeight() {
        Paint.FontMetrics fm = mTimeTextPaint.getFontMetrics();
        return (float) Math.ceil(fm.descent - fm.ascent) - 2;
    }

    /**
     * Measures with the time paint, which has the same 10sp size as the tooltip paint.
     */
    private float getTextWidth(String text) {
        return mTimeTextPaint.measureText(text);
    }

    /**
     * Width of one digit, the unit for the tooltip box width.
     */
    private float getOneTextWidth() {
        return getTextWidth("0");
    }
}
