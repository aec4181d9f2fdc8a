/*
 * Draws a bar chart of one kind of activity data (steps, distance, calories, heart rate or sleep)
 * over a day, week or month. It shows an X label band, Y grid lines with a dashed goal line or
 * heart-rate limit lines, bars with rounded tops, and a value bubble over the selected bar.
 * setData stores the values and builds the Y ticks and bar rectangles. onLayout measures the view,
 * places the X labels and, once data exists, runs setData again so the geometry uses real sizes.
 * onDraw only paints what those steps cached, and onTouchEvent changes the selected bar and
 * redraws. All spacing is in multiples of the 8sp axis text's digit width and line height.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The single constructor takes the date and sport types, a bar color resource and the bubble unit
 * text, with no (Context, AttributeSet) form, so the view is created in code rather than inflated
 * from XML.
 */
public class ActivityDetailSportDataChart extends View {
    //数据显示类型
    public static final int DATE_TYPE_DAY = 0;
    /**
     * Date types pick how many units the width is split into and which X labels are used; any
     * other value leaves oneTextWidth at 0 and xPoints null.
     */
    public static final int DATE_TYPE_WEEK = 1;
    public static final int DATE_TYPE_MONTH = 2;

    //运动数据类型
    public static final int SPORT_TYPE_STEP = 0;
    /**
     * Sport types choose the Y tick rules in countYPoint, the bubble text format in countDataRect
     * and the Min/Max lines in drawYAxis.
     */
    public static final int SPORT_TYPE_DISTANCE = 1;
    public static final int SPORT_TYPE_CALORIES = 2;
    public static final int SPORT_TYPE_HEART_RATE = 3;
    public static final int SPORT_TYPE_SLEEP = 4;

    //X坐标轴上侧边界线高度
    private static final int X_BORDER_HEIGHT = 5;

    private static final Class TAG = ActivityDetailSportDataChart.class;
    private float layoutWidth;
    private float layoutHeight;
    private float yAxisWidth;//Y坐标轴宽度，数据区左上角点x坐标
    /**
     * Bars are one unit wide with a one-unit gap before each and one after the last, so n bars
     * need 2n+1 units.
     */
    private float oneTextWidth;//每个柱形单元宽度
    private float xAxisHeight;//X坐标轴高度
    private float yAxisHeight;//Y坐标轴高度
    /**
     * Empty strip above the plot, 10 text heights tall, that holds the value bubble drawn by
     * drawTextRect.
     */
    private float bankHeight;
    /**
     * Stored as a float, but setData and onTouchEvent store whole numbers only, so drawChart's
     * equality test against the int loop index matches.
     */
    private float currentIndex;
    /**
     * Last selected index, kept so a touch that stays on the same bar does not trigger a redraw.
     */
    private float lastIndex;
    /**
     * Goal in the same units as the Y tick labels; the label whose text equals it is drawn with
     * the dashed goal line. The heart-rate branch does not set it.
     */
    private int goalValue;
    private int maxHeartRate;
    private int minHeartRate;

    private float maxLineY;

    private String[] datas;
    /**
     * Original values from setData; countDataRect may swap datas for formatted strings, so
     * relayout rebuilds from this array.
     */
    private String[] rawDatas;
    /**
     * Original maximum from setData; countYPoint overwrites maxValue with a rounded axis top, so
     * relayout restarts from this value.
     */
    private int rawMaxValue;

    /**
     * Declared before weekXText because field initializers run in order and the week labels read
     * their strings through it.
     */
    private Context context = GlobalApp.getInstance();

    private Rect layoutRect = new Rect();//布局区域
    /**
     * Hour labels every two hours; countXPoint places them on every second bar.
     */
    private String [] dayXText = {"0", "2", "4", "6", "8", "10", "12", "14", "16", "18", "20", "22"};
    private String [] weekXText = {context.getString(R.string.s_activity_detail_mon), context.getString(R.string.s_activity_detail_tues), context.getString(R.string.s_activity_detail_wed)
    , context.getString(R.string.s_activity_detail_thu), context.getString(R.string.s_activity_detail_fri), context.getString(R.string.s_activity_detail_sat)
    , context.getString(R.string.s_activity_detail_sun)};
    /**
     * Day labels every six days; initXPoint moves the last one back a bar so "30" sits on bar 29.
     */
    private String [] monthXText = {"1", "7", "13", "19", "25", "30"};
    /**
     * After countYPoint, the axis top in the data's raw units: the tick maximum for steps, times
     * 1000 for distance and calories, times 60 for sleep, and 220 for heart rate.
     */
    private int maxValue;

    private ChartPoint[] xPoints = null;
    private ChartPoint[] yPoints = null;
    /**
     * Body rectangle of each bar, one per data value, in view pixels.
     */
    private RectF[] dataRect = null;
    /**
     * Oval per bar whose upper half is filled as that bar's rounded top.
     */
    private RectF[] arcRect = null;
    private RectF textRectF = new RectF();
    private PointF[] trianglePoints = {new PointF(), new PointF(), new PointF()};
    private Path trianglePath = new Path();

    private Path dottedPath = new Path();
    // 新建一个虚线的渲染效果
    PathEffect goalEffects = new DashPathEffect(new float[] { 2, 5}, 1);
    PathEffect heartrateEffects = new DashPathEffect(new float[] { 8, 5}, 1);


    private Paint paintXBackground = new Paint();//X坐标轴背景颜色
    private Paint paintXBorderBackground;//X坐标轴上侧边界线颜色（边距）
    private Paint paintTextBackground;//X,Y坐标轴上文字颜色（边距）
    private Paint paintSolidLineBackground;//实线背景颜色（边距）
    private Paint paintGoalLineBackground;//虚线背景颜色（边距）
    private Paint paintGoalImg;//目标图片

    private Paint paintChartBackground;//图表(图表柱形)背景颜色

    private Paint paintRoundRectBackground;//数值条背景颜色
    private Paint paintRoundRectText;//数值条字体颜色
    private Paint paintHeartRateLineBackground;//心率标准数值线颜色
    private Paint paintHeartRateTextBackground;//心率标准数值字体颜色

    private String lineSportType;//数值条运动数据名称
    private int dateType;//图表展示日期类型：日、周、月
    private int sportType;//图表展示运动类型：步数、距离、卡路里、心率、睡眠

    /**
     * 实例化
     */
    public ActivityDetailSportDataChart(Context context, int dateType, int sportType, int color, String string) {
        super(context);
        //设置图表相关颜色
        paintXBackground.setAntiAlias(true);
        paintXBackground.setDither(true);
        paintXBackground.setColor(getResources().getColor(R.color.color_activity_detail_chart_x_bg));

        paintXBorderBackground = new Paint();
        paintXBorderBackground.setAntiAlias(true);
        paintXBorderBackground.setDither(true);
        paintXBorderBackground.setColor(getResources().getColor(R.color.color_activity_detail_border_bg));

        paintTextBackground = new Paint();
        paintTextBackground.setAntiAlias(true);
        paintTextBackground.setDither(true);
        // Every layout size derives from this paint's digit width and line height, so changing
        // this 8sp size rescales axes, bars and bubble together.
        paintTextBackground.setTextSize(DateUtils.spToPx(getContext(), 8));
        paintTextBackground.setColor(getResources().getColor(R.color.color_activity_detail_chart_XYtext_bg));

        //背景实线
        paintSolidLineBackground = new Paint();
        paintSolidLineBackground.setAntiAlias(true);
        paintSolidLineBackground.setDither(true);
        paintSolidLineBackground.setColor(getResources().getColor(R.color.color_activity_detail_solid_line_bg));

        //目标虚线
        paintGoalLineBackground = new Paint();
        paintGoalLineBackground.setAntiAlias(true);
        paintGoalLineBackground.setDither(true);
        paintGoalLineBackground.setColor(getResources().getColor(R.color.color_activity_detail_goal));
        paintGoalLineBackground.setPathEffect(goalEffects);
        paintGoalLineBackground.setStyle(Paint.Style.STROKE);
        paintGoalLineBackground.setStrokeWidth(1);

        //目标图片
        paintGoalImg = new Paint();
        paintGoalImg.setAntiAlias(true);
        paintGoalImg.setDither(true);

        //图表柱形区域
        paintChartBackground = new Paint();
        paintChartBackground.setAntiAlias(true);

        //圆角矩形区域
        paintRoundRectBackground = new Paint();
        paintRoundRectBackground.setAntiAlias(true);
        paintRoundRectBackground.setColor(getResources().getColor(R.color.color_activity_detail_round_rect_bg));

        paintRoundRectText = new Paint();
        paintRoundRectText.setAntiAlias(true);
        paintRoundRectText.setTextSize(DateUtils.spToPx(getContext(), 8));
        paintRoundRectText.setColor(getResources().getColor(R.color.color_activity_detail_round_rect_text_bg));

        //心率数据线区域
        paintHeartRateLineBackground = new Paint();
        paintHeartRateLineBackground.setAntiAlias(true);
        paintHeartRateLineBackground.setDither(true);
        paintHeartRateLineBackground.setPathEffect(heartrateEffects);
        paintHeartRateLineBackground.setStyle(Paint.Style.STROKE);
        paintHeartRateLineBackground.setStrokeWidth(1);

        paintHeartRateTextBackground = new Paint();
        paintHeartRateTextBackground.setAntiAlias(true);
        paintHeartRateTextBackground.setDither(true);
        paintHeartRateTextBackground.setTextSize(DateUtils.spToPx(getContext(), 8));

        //初始化界面相应参数
        this.dateType = dateType;
        this.sportType = sportType;
        lineSportType = string;
        // color is a color resource id, resolved here; it fills the bars, their caps and the
        // selected bar's vertical marker line.
        paintChartBackground.setColor(getResources().getColor(color));
    }

    public void setLineSportType(String text) {
        lineSportType = text;
    }

    /**
     * Stores the values and axis maximum and selects defIndex. datas must not be null and every
     * entry must parse as a float, since countDataRect reads its length and calls Float.parseFloat
     * on each entry.
     */
    public void setData(int maxValue, String[] datas, int defIndex){
        this.maxValue = maxValue;
        this.datas = datas;
        this.currentIndex = defIndex;
        this.lastIndex = defIndex;
        rawMaxValue = maxValue;
        rawDatas = datas;
        maxLineY = maxValue;
        // Y ticks are built before onLayout has run only if setData comes first; yAxisHeight and
        // layoutHeight are then still 0, so onLayout runs setData again with the raw values once
        // the sizes are known.
        countYPoint();
        // Must follow countYPoint, which sets maxValue to the rounded axis top that bar heights
        // are scaled against.
        countDataRect();
        invalidate();
    }

    /**
     * Sizes are first known here, so layout metrics and X labels are computed, then data already
     * given to setData is rebuilt from its raw copies to match.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Must run first: countXPoint, countYPoint and countDataRect all read the widths and
        // heights it sets.
        initData();
        countXPoint();
        if (rawDatas != null) {
            // Passing the current selection back keeps the bubble on the same bar across a
            // relayout.
            setData(rawMaxValue, rawDatas, (int) currentIndex);
        }
    }

    /**
     * Splits the drawing bounds into a Y label column on the left, an X label band at the bottom,
     * the bubble strip at the top and the plot between.
     */
    private void initData() {
        //初始化当前布局各项参数
        getDrawingRect(layoutRect);//获取布局边界
        yAxisWidth = 8 * getOneTextWidth();//Y坐标轴宽度
        xAxisHeight = 2 * getTextHeight() + X_BORDER_HEIGHT;//X坐标轴高度
        bankHeight = 10*getTextHeight();//距离顶部空隙
        layoutWidth = layoutRect.right - layoutRect.left;//布局宽度
        layoutHeight = layoutRect.bottom - layoutRect.top;//布局高度
        // For example, a 400 px tall view with 10 px text height gives xAxisHeight 25, bankHeight
        // 100 and a 275 px plot.
        yAxisHeight = layoutHeight - xAxisHeight - bankHeight;//Y坐标轴高度
        //按日期类型计算每个柱形单元宽度
        switch (dateType) {
            case DATE_TYPE_DAY:
                // 49 units: 24 hourly bars plus 25 gaps.
                oneTextWidth = (layoutWidth - yAxisWidth) / 49;
                break;

            case DATE_TYPE_WEEK:
                // 15 units: 7 daily bars plus 8 gaps.
                oneTextWidth = (layoutWidth - yAxisWidth) / 15;
                break;

            case DATE_TYPE_MONTH:
                // 63 units: 31 daily bars plus 32 gaps.
                oneTextWidth = (layoutWidth - yAxisWidth) / 63;
                break;
        }
    }

    /**
     * 计算X坐标轴各个点
     */
    private void countXPoint() {
        // The second argument to initXPoint is how many bars apart consecutive labels sit.
        switch (dateType) {
            case DATE_TYPE_DAY:
                xPoints = new ChartPoint[dayXText.length];
                initXPoint(2, dayXText);
                break;

            case DATE_TYPE_WEEK:
                xPoints = new ChartPoint[weekXText.length];
                initXPoint(1, weekXText);
                break;

            case DATE_TYPE_MONTH:
                xPoints = new ChartPoint[monthXText.length];
                initXPoint(6, monthXText);
                break;
        }
    }

    /**
     * Places each label centred under its bar; k counts bars from the first and grows by j per
     * label.
     */
    private void initXPoint(int j, String[] xT) {
        int k = 0;
        // All labels share one baseline half a text height above the view bottom, inside the band
        // drawXAxis fills.
        float f1 = layoutRect.bottom - 0.5f * getTextHeight();
        for (int i = 0; i < xPoints.length; i++) {
            xPoints[i] = new ChartPoint();
            //计算每个点x,y坐标
            float f = 1.5f * oneTextWidth - 0.5f * getTextWidth(xT[i]) + yAxisWidth;
            // Without this, the sixth month label would land on bar 30 (k = 5 × 6); stepping back
            // one puts "30" under bar 29, the 30th day.
            if ((dateType == DATE_TYPE_MONTH) && (i == (xPoints.length-1))) {
                k = k - 1;
            }
            // Bar k spans yAxisWidth + (2k+1) to (2k+2) units, so its centre is at (2k+1.5) units
            // and subtracting half the text width centres the label. With a 20 px unit and 50 px Y
            // column, day label "4" (k = 4) is centred at 50 + 9.5 × 20 = 240.
            xPoints[i].x = f + 2 * oneTextWidth * k;
            xPoints[i].y = f1;
            xPoints[i].text = xT[i];
            k = k + j;
        }
    }

    /**
     * 计算Y坐标轴各个点
     */
    private void countYPoint() {
        // Builds Y labels for the sport type, then makes each a ChartPoint at its value's height.
        // Branches raise the maximum in tick units to at least the goal (heart rate uses a fixed
        // 220), pick tick values, and store the axis top back into maxValue in raw units for
        // countDataRect.
        List<Integer> yText = new ArrayList<>();
        List<Integer> yPList = new ArrayList<>();
        int maxV = maxValue;
        LogUtil.info(TAG, "计算y坐标各个点...");
        switch (sportType) {
            case SPORT_TYPE_STEP:
                goalValue = (Integer) SpConfig.getValue("goal_step", 2);
                if (maxV < goalValue) {
                    maxV = goalValue;
                }
                // Candidate ticks every 1000 up to the raised maximum; a maximum below 1000 gives
                // none, leaving the goal as the only label.
                for (int i = 1000; i <= (maxV); i += 1000) {
                    yPList.add(i);
                }
                // For example, maxV 12500 gives 12 candidates, thinned to 2000, 4000, 6000, 8000
                // and 10000; the goal is then added even if it repeats one of them.
                yText = getYRealPoints(yPList);
                yText.add(goalValue);
                this.maxValue = maxV;
                break;

            case SPORT_TYPE_DISTANCE:
                goalValue = (Integer) SpConfig.getValue("goal_distance", 2);
                int unit = (Integer) SpConfig.getValue("unit", 2);
                // With unit 0 the maximum goes through DateUtils.roundUnit and gains one when
                // positive; otherwise it is divided by 1000 and rounded up, so 4200 becomes 5 and
                // 4000 stays 4.
                if (unit == 0) {
                    float num = DateUtils.roundUnit((float) maxV);
                    if (num > 0) {
                        maxV = (int)num + 1;
                    } else {
                        maxV = (int)num;
                    }
                } else {
                    //除以1000换算成公里
                    if ((maxV % 1000) == 0) {
                        maxV = maxV/1000;
                    } else {
                        maxV = maxV/1000 + 1;
                    }
                }
                if (maxV < goalValue) {
                    maxV = goalValue;
                }
                for (int i = 1; i <= maxV; i++) {
                    yPList.add(i);
                }
                yText = getYRealPoints(yPList);
                yText.add(goalValue);
                // Ticks count thousands of the raw values, so the axis top is scaled back by 1000
                // for the bars.
                this.maxValue = maxV * 1000;
                break;

            case SPORT_TYPE_CALORIES:
                goalValue = (Integer) SpConfig.getValue("goal_calories", 2);
                // Raw calories are divided by 1000 and rounded up to get tick units.
                if ((maxV % 1000) == 0) {
                    maxV = maxV/1000;
                } else {
                    maxV = maxV/1000 + 1;
                }
                if (maxV < goalValue) {
                    maxV = goalValue;
                }

                LogUtil.info(TAG, "max : " + maxV);
                // Only multiples of 50 are tested, so ticks are the hundreds plus the maximum or
                // goal when either is a multiple of 50: maxV 430 with goal 350 yields 100, 200,
                // 300, 350, 400.
                for (int i = 50; i <= maxV; i += 50) {
                    if ((i % 100 == 0) || (i == maxV) || (i == goalValue)) {
                        yPList.add(i);
                    }
                }
                yText = getYRealPoints(yPList);
                yText.add(goalValue);
                this.maxValue = maxV * 1000;
                break;

            case SPORT_TYPE_HEART_RATE:
                // A fixed 0–220 axis regardless of data; the stored min and max limits join four
                // evenly spaced ticks.
                this.maxValue = 220;
                minHeartRate = (Integer) SpConfig.getValue("heartrate_min", 2);
                maxHeartRate = (Integer) SpConfig.getValue("heartrate_max", 2);
                yText.add(minHeartRate);
                yText.add(maxHeartRate);
                yText.add(55);
                yText.add(110);
                yText.add(165);
                yText.add(220);
                maxV = 220;
                break;

            case SPORT_TYPE_SLEEP:
                goalValue = (Integer) SpConfig.getValue("goal_sleep", 2);
                //换算成小时，不足一小时按一小时计
                if ((maxV % 60) == 0) {
                    maxV = maxV/60;
                } else {
                    maxV = maxV/60 + 1;
                }
                if (maxV < goalValue) {
                    maxV = goalValue;
                }
                // Sleep ticks are the even hours plus the maximum and skip getYRealPoints; 430
                // minutes with goal 8 yields 2, 4, 6, 8.
                for (int i = 1; i <= maxV; i++) {
                    if ((i % 2 == 0) || (i == maxV)) {
                        yText.add(i);
                    }
                }
                // Axis top back in minutes, so 8 hours becomes 480.
                this.maxValue = maxV * 60;
                break;
        }
        Integer[] sortText = new Integer[yText.size()];
        yText.toArray(sortText);
        // Sorting puts goal and limit values among the regular ticks; equal values stay as
        // separate labels.
        Arrays.sort(sortText);
        LogUtil.info(TAG, "yText : " + Arrays.toString(sortText));
        //计算y坐标轴坐标值（按刻度单位缩放）
        yPoints = new ChartPoint[sortText.length];
        // Pixels per tick unit, so the value maxV reaches the top of the plot.
        float scale = yAxisHeight / maxV;
        for (int i = 0; i < yPoints.length; i++) {
            yPoints[i] = new ChartPoint();
            yPoints[i].x = layoutRect.left + 2 * getOneTextWidth();
            // The extra half text height lowers the baseline so the label is vertically centred on
            // the value's height, where drawYAxis draws its grid line.
            yPoints[i].y = layoutHeight - xAxisHeight - sortText[i] * scale + 0.5f * getTextHeight();
            yPoints[i].text = sortText[i] + "";
        }
    }

    /**
     * Keeps at most five evenly spaced values: the step is size/5, plus one when the remainder is
     * 3 or more, and picking starts at index step−1. Seven candidates give step 1 and the first
     * five; thirteen give step 3 and indices 2, 5, 8, 11.
     */
    private List<Integer> getYRealPoints(List<Integer> yPList) {
        List<Integer> des = new ArrayList<>();
        if (yPList.size() > 5) {
            int stepUtil = yPList.size()/5;
            if ((yPList.size() % 5) >= 3) {
                stepUtil++;
            }
            LogUtil.info(TAG, "stepUtil : " + stepUtil);
            for (int i = stepUtil - 1; i < yPList.size(); i += stepUtil) {
                des.add(yPList.get(i));
                if (des.size() >= 5) {
                    break;
                }
            }
        } else {
            // Five or fewer candidates are kept as they are.
            des.addAll(yPList);
        }
        return des;
    }

    /**
     * 计算图表各项值区域
     */
    private void countDataRect() {
        // Turns each value into a bar body and cap on the Y axis's pixel scale and prepares the
        // bubble text; all bars share the bottom edge layoutHeight − xAxisHeight.
        int unit = (Integer) SpConfig.getValue("unit", 2);
        String[] strings = new String[datas.length];
        //显示文本条
        dataRect = new RectF[datas.length];
        arcRect = new RectF[datas.length];
        // Equal to yAxisHeight / maxValue, so a value equal to maxValue reaches the top tick.
        float scale = (layoutHeight - xAxisHeight - bankHeight) / maxValue;
        LogUtil.info(TAG, "maxLineY : " + maxLineY + " maxValue : " + maxValue);

        if ((unit == 0) && (sportType == SPORT_TYPE_DISTANCE)) {
            maxLineY = layoutHeight - xAxisHeight - DateUtils.roundUnit(maxLineY + 500) * scale * 1000;
        } else {
            maxLineY = layoutHeight - xAxisHeight - (maxLineY + 5) * scale;
        }

        for (int i = 0; i < dataRect.length; i++) {
            float dataHeight;
            float num = Float.parseFloat(datas[i]);
            // Default bubble text is the value divided by 1000, truncated to two decimals: 2345
            // gives 2.34.
            strings[i] =  ((int)(num / 10) / 100f) + "";
            if ((unit == 0) && (sportType == SPORT_TYPE_DISTANCE)) {
                // With unit 0 distance, both text and bar height use DateUtils.roundUnit's result,
                // the height scaled back by 1000.
                strings[i] = DateUtils.roundUnit(num) + "";

                dataHeight = DateUtils.roundUnit(num) * 1000 * scale;
            } else {
                dataHeight = num * scale;

                // Sleep values are minutes, shown as hours and minutes: 430 gives 7 h 10 min using
                // the unit strings from resources.
                if (sportType == SPORT_TYPE_SLEEP) {
                    strings[i] = (int) num / 60 + " " + getContext().getString(R.string.s_activity_detail_unit_h) + " "
                    + (int) num % 60 + " " + getContext().getString(R.string.s_activity_unit_min);
                }
            }
            // Bar i starts after the Y column, one leading gap and i bar-plus-gap pairs.
            float startX = (yAxisWidth + oneTextWidth) +  i * 2 * oneTextWidth;
            // The body's top is lowered by half a unit so the cap's upper half covers the rest of
            // the height.
            float startY = layoutHeight - xAxisHeight - dataHeight + 0.5f * oneTextWidth;
            float endX = oneTextWidth + startX;
            float endY = layoutHeight - xAxisHeight;
            //创建矩形区域
            dataRect[i] = new RectF(startX, startY, endX, endY);

            startY = startY - 0.5f * oneTextWidth;
            // A bar shorter than one unit gets an oval reaching dataHeight below the baseline, so
            // its upper half is a flat dome exactly dataHeight tall; otherwise the oval is a
            // unit-wide circle (1 px taller) on the body. With a 10 px unit, 4 px gives a 4 px
            // dome; 30 px gives a cap over a 25 px body.
            if (oneTextWidth > dataHeight) {
                endY = endY + dataHeight;
            } else {
                endY = (endY - dataHeight) + oneTextWidth + 1;
            }
            //创建圆形区域
            arcRect[i] = new RectF(startX, startY, endX, endY);
        }
        // Only these types keep the formatted strings; step and heart-rate bubbles show the raw
        // value text.
        if ((sportType == SPORT_TYPE_DISTANCE) || (sportType == SPORT_TYPE_CALORIES)
                || (sportType == SPORT_TYPE_SLEEP)) {
            datas = strings;
        }
    }

    /**
     * Each part is drawn once the step that builds it has run: xPoints after layout, yPoints and
     * bar rectangles after setData.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (xPoints != null) {
            drawXAxis(canvas);
        }

        if (yPoints != null) {
            drawYAxis(canvas);
        }

        if (dataRect != null && arcRect != null) {
            drawChart(canvas);
        }
    }

    private void drawXAxis(Canvas canvas) {
        // Fills a band two text heights tall under the labels; the border strip drawn after it
        // fills the 5 px between this band and the plot.
        canvas.drawRect(layoutRect.left, layoutRect.bottom - 2 * getTextHeight(), layoutRect.right, layoutRect.bottom, paintXBackground);
        for (int i = 0; i < xPoints.length; i++) {
            canvas.drawText(xPoints[i].text, xPoints[i].x, xPoints[i].y, paintTextBackground);
        }
        //画上侧边界线
        canvas.drawRect(layoutRect.left, layoutRect.bottom - xAxisHeight, layoutRect.right, layoutRect.bottom - 2 * getTextHeight(), paintXBorderBackground);
    }

    /**
     * Draws each Y label with a grid line at its value height; the goal gets a dashed line
     * instead, and for heart rate the min and max limits get coloured dashed lines with Min/Max
     * captions in place of a label.
     */
    private void drawYAxis(Canvas canvas) {
        for (int i = 0; i < yPoints.length; i++) {
            if (sportType == SPORT_TYPE_HEART_RATE) {
                LogUtil.info(TAG, "text : " + yPoints[i].text + " min : " + minHeartRate + " max : " + maxHeartRate);
                if (yPoints[i].text.equals("" + minHeartRate)) {
                    paintHeartRateLineBackground.setColor(context.getResources().getColor(R.color.color_activity_detail_heart_rate_min));
                    paintHeartRateTextBackground.setColor(context.getResources().getColor(R.color.color_activity_detail_heart_rate_min));
                    drawDottedLine(canvas, yPoints[i].x, yPoints[i].y, layoutRect.right, paintHeartRateLineBackground);
                    canvas.drawText("Min", yPoints[i].x, yPoints[i].y - getTextHeight(), paintHeartRateTextBackground);
                    // Skips the goal check, grid line and numeric label, so a limit shows only its
                    // line and caption.
                    continue;

                } else if (yPoints[i].text.equals("" + maxHeartRate)) {
                    paintHeartRateLineBackground.setColor(context.getResources().getColor(R.color.color_activity_detail_heart_rate_max));
                    paintHeartRateTextBackground.setColor(context.getResources().getColor(R.color.color_activity_detail_heart_rate_max));
                    drawDottedLine(canvas, yPoints[i].x, yPoints[i].y, layoutRect.right, paintHeartRateLineBackground);
                    canvas.drawText("Max", yPoints[i].x, yPoints[i].y - getTextHeight(), paintHeartRateTextBackground);
                    continue;
                }
            }

            // Matching is by text, so every label equal to the goal gets the dashed line,
            // including a repeated one from countYPoint.
            if (yPoints[i].text.equals("" + goalValue)) {
                drawDottedLine(canvas, layoutRect.left + yAxisWidth + 10, (yPoints[i].y - (0.5f * getTextHeight())),
                        layoutRect.right - 10, paintGoalLineBackground);
                // Restores the default typeface and color before the goal's label is drawn.
                setTextBackgroundPaint(0);
           } else {
                // Grid lines run from 10 px right of the Y column to 10 px before the right edge,
                // at the exact value height.
                canvas.drawLine(layoutRect.left + yAxisWidth + 10, (yPoints[i].y - (0.5f * getTextHeight())),
                        layoutRect.right - 10, (yPoints[i].y - (0.5f * getTextHeight())), paintSolidLineBackground);
            }
            canvas.drawText(yPoints[i].text, yPoints[i].x, yPoints[i].y, paintTextBackground);
        }
    }

    /**
     * Builds the line as a path so the paint's dash effect is drawn; the same Path object is reset
     * for each call.
     */
    private void drawDottedLine(Canvas canvas, float i, float j, float k, Paint paint) {
        dottedPath.reset();
        dottedPath.moveTo(i, j);
        dottedPath.lineTo(k, j);
        canvas.drawPath(dottedPath, paint);
    }

    /**
     * 画柱形图
     */
    private void drawChart(Canvas canvas) {
        // Draws each bar's cap and body, and the bubble over the selected bar.
        for (int i = 0; i < dataRect.length; i++) {
            // Sweeping 180° from 180° fills the top half of the oval; with useCenter false the
            // fill closes along the diameter.
            canvas.drawArc(arcRect[i], 180f, 180f, false, paintChartBackground);
            // Adds back the half unit taken off the body top, giving the full dataHeight; bodies
            // shorter than one unit are skipped and only the flat dome shows.
            float height = (dataRect[i].bottom - dataRect[i].top) + 0.5f * oneTextWidth;
            if (oneTextWidth <= height) {
                canvas.drawRect(dataRect[i], paintChartBackground);
            }
            if (i == currentIndex) {
                drawTextRect(canvas, i);
            }
        }
    }

    /**
     * Draws the bubble over bar i: a rounded box centred on the bar holding the bold value with
     * unit and the date label, a triangle pointing down, and a bar-coloured line from the baseline
     * up to the triangle tip.
     */
    private void drawTextRect(Canvas canvas, int i) {
        // With text height h, the box spans 0.5h to 4h from the top, the triangle 4h to 5h, and
        // the date and value baselines sit at 2h and 3.5h.
        float marginTop = 5 * getTextHeight();
        String text = datas[i] + (sportType == SPORT_TYPE_SLEEP ? "" : (" " + lineSportType));

        // Box width is fixed at 15 digit widths of the axis text.
        float width = getOneTextWidth() * 15;
        float height = 4.5f * getTextHeight();
        //画圆角矩形文字框
        float startX = dataRect[i].left + 0.5f * (dataRect[i].right - dataRect[i].left) - width/2;
        float endX = dataRect[i].left + 0.5f * (dataRect[i].right - dataRect[i].left) + width/2;
        float endY = marginTop - getTextHeight();
        textRectF.set(startX, marginTop - height, endX, endY);
        canvas.drawRoundRect(textRectF, DateUtils.dp(16), DateUtils.dp(16), paintRoundRectBackground);
        //画文字内容
        paintRoundRectText.setTextSize(DateUtils.spToPx(getContext(), 10));
        paintRoundRectText.setFakeBoldText(true);
        // getTextWidth measures with the 8sp axis paint while this text is drawn at 10sp, 1.25
        // times larger, so 0.6 of the measured width is close to half the drawn width.
        canvas.drawText(text, startX + 0.5f*width - getTextWidth(text) * 0.6f, marginTop - 1.5f * getTextHeight(), paintRoundRectText);

        //画文字内容
        String drawText = "";
        // The date line is the hour for day charts, the weekday label for week charts and the
        // 1-based day for month charts; for week charts i must be below 7 to index weekXText.
        switch (dateType) {
            case DATE_TYPE_DAY:
                drawText = i + getContext().getString(R.string.s_activity_detail_unit_h);
                break;

            case DATE_TYPE_WEEK:
                drawText = weekXText[i];
                break;

            case DATE_TYPE_MONTH:
                drawText = (i+1) + getContext().getString(R.string.s_activity_detail_unit_d);
                break;

            default:
                break;
        }
        paintRoundRectText.setTextSize(DateUtils.spToPx(getContext(), 8));
        paintRoundRectText.setFakeBoldText(false);
        canvas.drawText(drawText, startX + 0.5f*width - getTextWidth(drawText)*0.5f, marginTop - 3 * getTextHeight(), paintRoundRectText);

        //画三角形
        float triWidth = width / 5;
        // The triangle's base lies one pixel above the box bottom and is one fifth of the box
        // wide; its tip touches marginTop.
        trianglePoints[0].set((startX + 0.5f*width) - 0.5f*triWidth, marginTop - getTextHeight() - 1);
        trianglePoints[1].set((startX + 0.5f*width) + 0.5f*triWidth, marginTop - getTextHeight() - 1);
        trianglePoints[2].set(startX + 0.5f*width, marginTop);

        trianglePath.reset();
        trianglePath.moveTo(trianglePoints[0].x, trianglePoints[0].y);
        // Each quadTo uses its start point as control, so the curves are straight edges; filling
        // the path closes the third side.
        trianglePath.quadTo(trianglePoints[0].x, trianglePoints[0].y, trianglePoints[1].x, trianglePoints[1].y);
        trianglePath.quadTo(trianglePoints[1].x, trianglePoints[1].y, trianglePoints[2].x, trianglePoints[2].y);
        canvas.drawPath(trianglePath, paintRoundRectBackground);

        //画实线
        canvas.drawLine(startX + 0.5f * width, layoutHeight - xAxisHeight, startX + 0.5f*width, marginTop, paintChartBackground);

    }

    /**
     * 0 selects the default typeface and axis text color, other values bold with the line text
     * color; the change stays on the shared paint for every label drawn after it.
     */
    private void setTextBackgroundPaint(int t) {
        if (t == 0) {
            //点属于虚线右侧
            paintTextBackground.setTypeface(Typeface.DEFAULT);
            paintTextBackground.setColor(getResources().getColor(R.color.color_activity_detail_chart_XYtext_bg));
        } else {
            //点属于虚线左侧
            paintTextBackground.setTypeface(Typeface.DEFAULT_BOLD);
            paintTextBackground.setColor(getResources().getColor(R.color.color_activity_detail_chart_linetext_bg));
        }
    }

    /**
     * 获取坐标轴文字所占高度
     */
    private float getTextHeight() {
        // Line height of the 8sp axis text, rounded up and reduced by 2 px; the base unit for
        // vertical offsets in this view.
        Paint.FontMetrics fm = paintTextBackground.getFontMetrics();
        return (float) Math.ceil(fm.descent - fm.ascent) - 2;
    }

    private float getTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }

    private float getTextWidth(String text) {
        return getTextWidth(text, paintTextBackground);
    }

    /**
     * Width of the digit 0 in the axis paint; the base unit for horizontal offsets such as
     * yAxisWidth and the bubble width.
     */
    private float getOneTextWidth() {
        //单个数字字符宽度
        return getTextWidth("0");
    }

    /**
     * Every touch action selects the bar under the finger, and returning true keeps the gesture's
     * later events coming here, so dragging moves the bubble across bars.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        currentIndex = -1;
        if (dataRect != null) {
            for (RectF rectF : dataRect) {
                // Bars run left to right, so the count of bars whose left edge is at or before x,
                // minus one, is the touched bar; a touch in a gap selects the bar to its left.
                if (rectF.left > event.getX()) {
                    break;
                } else {
                    currentIndex = currentIndex + 1;
                }
            }

            // A touch left of the first bar leaves -1, which is clamped to 0.
            if (currentIndex > dataRect.length -1) {
                currentIndex = dataRect.length -1;
            } else if (currentIndex < 0) {
                currentIndex = 0;
            }
            if (lastIndex != currentIndex) {
                lastIndex = currentIndex;
                invalidate();
            }
        }
        return true;
    }


    /**
     * 图表点。x,y代表坐标点。text为点上所要标的文字
     */
    public class ChartPoint {
        /**
         * Start of the label's text baseline in view pixels, as passed to Canvas.drawText.
         */
        public float x;
        public float y;
        public String text;

        @Override
        public String toString() {
            return "ChartPoint{" +
                    "x=" + x +
                    ", y=" + y +
                    ", text='" + text + '\'' +
                    '}';
        }
    }
}
