/*
 * Draws one day of sleep as coloured wedges on a 24-hour dial, with midnight at the top and the
 * hours running clockwise. setData sorts the raw entries and turns each change of sleep type into
 * a MyPoint holding a start angle, a sweep and a colour, then invalidates the view. onLayout must
 * run before drawing, because it derives the centre, both ring radii and the wedge rectangle from
 * the view size. onDraw then paints, in order, the white outer disc, the inner disc, the wedges,
 * the tick marks with hour labels, and a centred icon.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 活动详情-睡眠数据图
 */
@SuppressWarnings("unchecked")
public class ActivityDetailSleepDayDataChart extends View {
    private static final Class TAG = ActivityDetailSleepDayDataChart.class;
    private final int totalHour = 24;
    private float layoutWidth; //布局宽
    private float layoutHeight; // 布局高度
    private float textWidth; // 文字区域的宽度
    private float circleX, circleY; // 圆心坐标
    private Rect layoutRect; // 布局范围
    private RectF insideCircleRectF; // 内环轮廓
    private float outsideCircleRadius, insideCircleRadius; // 外环半径,内环半径
    /**
     * 360 degrees over the 86,400 seconds of a day is 1/240 degree per second, so each hour spans
     * 15 degrees.
     */
    private float unitSecPerDegree = 0.004166667f; // 每秒对应的角度
    private float scalelength = DateUtils.dp(5); // 刻度长度
    private Paint  paintChart, paintText, paintScale, paintBackground; // 画刻度,外壳,底色,时间戳的画笔
    private List<MyPoint> points = new ArrayList<>(); // 数据图的数据集
    private Context mContext = GlobalApp.getInstance();
    Comparator myComparator;

    public ActivityDetailSleepDayDataChart(Context context) {
        super(context);

        layoutRect = new Rect();

        // 环形元素
        paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setDither(true);

        // 刻度上的文字
        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setDither(true);
        paintText.setColor(Color.parseColor("#FFFFFF"));
        paintText.setTextSize(DateUtils.spToPx(getContext(), 10));

        // 画刻度
        paintScale = new Paint();
        paintScale.setAntiAlias(true);
        paintScale.setDither(true);
        paintScale.setColor(Color.parseColor("#FFFFFF"));
        paintScale.setStrokeWidth(DateUtils.dp(2));
        paintScale.setTextSize(DateUtils.spToPx(getContext(), 8));

        // 数据图
        paintChart = new Paint();
        paintChart.setAntiAlias(true);
        paintChart.setDither(true);

        //设置比较器对象
        myComparator=new Comparator<String> (){
            @Override
            public int compare(String s, String t1) {
                return s.split("&")[0].compareTo(t1.split("&")[0]);
            }
        };
    }

    /**
     * 设置数据源
     * 调用 onDraw() 刷新界面
     *
     * @param list
     */
    public void setData(List<List<String>> list) {
        LogUtil.info(TAG, "准备设置数据:" + (list != null));
        // The list is cleared first so a null list leaves an empty dial; invalidate then schedules
        // onDraw with the new wedges.
        points.clear();

        if (list != null) {
            countPoints(list);
        }
        invalidate();
    }

    // 计算数据图的点位置信息
    private void countPoints(List<List<String>> list) {
        for (List<String> list1 : list) {
            // Sorts each inner list in place, which changes the caller's list, so its entries are
            // walked in time order.
            Collections.sort(list1, myComparator);

            String preSleepTimestamp = ""; //上次睡眠时的时间戳
            String preSleepType = ""; // 上次睡眠质量类型

            for (String sleep : list1) {
                String sleepTimestamp = sleep.split("&")[0];
                // Each entry is 'timestamp&TYPE' and must contain '&', or the split throws; BEGIN
                // is treated as AWAKE.
                String sleepType = sleep.split("&")[1].replace("BEGIN", "AWAKE");

                // The first entry seeds both previous values, so the timestamp check below skips
                // it and it only opens the first segment.
                if (TextUtils.isEmpty(preSleepTimestamp)) {
                    preSleepTimestamp = sleepTimestamp;
                }
                if (TextUtils.isEmpty(preSleepType)) {
                    preSleepType = sleepType;
                }

                // Entries sharing a timestamp make no zero-width wedge, and the later type wins. A
                // repeated type extends the current run without moving its start. After END
                // nothing is drawn, and since the previous values are then not advanced, later
                // entries add no wedges unless one shares END's timestamp.
                if (preSleepTimestamp.equals(sleepTimestamp)) { // 同个时间戳
                    preSleepType = sleepType;
                    continue;
                } else if (preSleepType.equals(sleepType)) { // 同个类型
                    continue;
                } else if (preSleepType.equals("END")) { // 结束
                    continue;
                }

                // Canvas angle 270 is the top, so midnight maps there. Example: 23:00 is 82,800 s,
                // 82,800 / 240 = 345, and (270 + 345) % 360 = 255.
                float startAngle = (270f + getSec(preSleepTimestamp) * unitSecPerDegree) % 360f;
                // The interval is in milliseconds, hence the division by 1000. A 30-minute segment
                // gives 1,800,000 × (1/240) / 1000 = 7.5 degrees.
                float sweepAngle = getIntervalTimestamp(preSleepTimestamp, sleepTimestamp) * unitSecPerDegree / 1000f;
                int colorId = R.color.color_activity_detail_sleep_chart_awake_bg;
                LogUtil.info(TAG,"---lastType : " + preSleepType);
                // The wedge takes the colour of the type that held until this entry; any type
                // other than LIGHT or DEEP gets the awake colour.
                switch (preSleepType) {
                    case "AWAKE":
                        colorId = R.color.color_activity_detail_sleep_chart_awake_bg; // 醒来
                        break;
                    case "LIGHT":
                        colorId = R.color.color_activity_detail_sleep_chart_light_bg; // 浅睡
                        break;
                    case "DEEP":
                        colorId = R.color.color_activity_detail_sleep_chart_deep_bg; // 深睡
                        break;
                }
                points.add(new MyPoint(startAngle, sweepAngle, colorId));
                LogUtil.info(TAG, "上次时间:" + preSleepTimestamp + " 这次时间:" + sleepTimestamp + " 上次类型: " + preSleepType + " 颜色:" + colorId);
                LogUtil.info(TAG, "开始角度：" + startAngle + " 旋转度数:" + sweepAngle);

                // This entry now opens the next segment, so the list's last entry only closes a
                // wedge and never starts one.
                preSleepTimestamp = sleepTimestamp;
                preSleepType = sleepType;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each step paints over the previous one, so the wedges cover the inner disc, the ticks
        // sit on top of the wedges and the icon covers the centre.
        drawBackground(canvas);
        drawChart(canvas);
        drawScale(canvas);
        drawIcon(canvas);
    }

    // 画背景及两环形
    private void drawBackground(Canvas canvas) {
        // 画外环
        paintBackground.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawCircle(circleX, circleY, outsideCircleRadius, paintBackground);

        // 画内环
        paintBackground.setColor(mContext.getResources().getColor(R.color.color_activity_detail_sleep_chart_bg));
        canvas.drawCircle(circleX, circleY, insideCircleRadius, paintBackground);
    }

    // 画数据图
    private void drawChart(Canvas canvas) {
        if (points != null) {
            for (MyPoint point : points) {
                LogUtil.info(TAG,"start : " + point.startAngle + " sw : " + point.sweepAngle);
                paintChart.setColor(mContext.getResources().getColor(point.colorId));
                // With useCenter true, each wedge is a pie slice filled to the centre inside the
                // inner-ring rectangle; the colour resource is resolved on every draw.
                canvas.drawArc(insideCircleRectF, point.startAngle, point.sweepAngle, true, paintChart);
            }
        }
    }

    // 画刻度
    private void drawScale(Canvas canvas) {
        int i = 0;
        // Twelve ticks 30 degrees apart, one per two hours, each with its label.
        for (float degree = 0f; degree < 360f; degree += 30) {
            double radians = degree * Math.PI / 180;
            float line_sx = (float) (circleX + insideCircleRadius * Math.cos(radians));
            float line_sy = (float) (circleY + insideCircleRadius * Math.sin(radians));
            // Each tick runs from the inner ring inward by scalelength.
            float line_ex = (float) (circleX + (insideCircleRadius - scalelength) * Math.cos(radians));
            float line_ey = (float) (circleY + (insideCircleRadius - scalelength) * Math.sin(radians));
            canvas.drawLine(line_sx, line_sy, line_ex, line_ey, paintScale);

            drawNum(canvas, degree, 30);
            i += 2;
        }
    }

    // 画刻度文字
    private void drawNum(Canvas canvas, float degree, float per) {
        double radians = degree * Math.PI / 180;
        // Labels sit one character width outside the outer ring, measured from canvas angle 0 at
        // the right.
        float x = (float) (circleX + (outsideCircleRadius + getOneTextWidth()) * Math.cos(radians));
        float y = (float) (circleY + (outsideCircleRadius + getOneTextWidth()) * Math.sin(radians));
        paintText.setColor(Color.parseColor("#FFFFFF"));

        // Per-quadrant nudges keep the text clear of the ring. The exact multiples of 90 fall
        // through to the later equality branches and are pinned to the view edges or the centre
        // line instead.
        if (0f < degree && degree < 90) {
            y += getTextHeight();
        } else if (90 < degree && degree < 180) {
            x -= DateUtils.dp(8);
            y += getTextHeight();
        } else if (180 < degree && degree < 270) {
            x -= DateUtils.dp(10);
            y += 0.5f * getTextHeight();
        } else if (270 < degree && degree < 360) {
            y += DateUtils.dp(3);
        } else if (degree == 0) {
            x = layoutWidth - 2 * getOneTextWidth();
            y = circleY + 0.5f * getTextHeight();
        } else if (degree == 90) {
            x = circleX - 0.5f * getOneTextWidth();
            y = layoutHeight;
        } else if (degree == 180) {
            x = layoutRect.left;
            y = circleY + 0.5f * getTextHeight();
        } else if (degree == 270) {
            x = circleX - getOneTextWidth();
        }

        // The labels at 60, 90 and 120 degrees, that is 10, 12 and 14, are drawn grey.
        if ((int) degree == 60 || (int) degree == 90 || (int) degree == 120) {
            paintText.setColor(Color.parseColor("#C5C5C5"));

        }

        // Angle 0 at the right is 06:00, which matches the wedge mapping. Example: 270 degrees
        // gives 6 + 2 × 9 = 24, wrapped to 0 at the top, and 330 gives 28, shown as 4.
        int sec = (int) (6 + 2 * (degree / per)); // 刻度： 0 -> 6 -> 8 -> 10...
        canvas.drawText((sec >= 24 ? (sec - 24) : sec) + "", x, y, paintText);
    }

    // 画中间icon
    private void drawIcon(Canvas canvas) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.activity_detail_middle);
        // Centred on the dial by offsetting half the bitmap's width and height.
        canvas.drawBitmap(icon, circleX - 0.5f * icon.getWidth(), circleY - 0.5f * icon.getHeight(), new Paint());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // All geometry used by onDraw is derived here from the view's drawing rectangle.
        getDrawingRect(layoutRect);
        layoutWidth = layoutRect.right - layoutRect.left;
        layoutHeight = layoutRect.bottom - layoutRect.top;
        circleX = layoutWidth / 2f;
        circleY = layoutHeight / 2f;

        // Margins scale with the label size: textWidth is three '0' widths, the outer ring stays
        // one textWidth from the side and the inner ring 1.5 textWidths.
        textWidth = 3 * getOneTextWidth(); // 文字宽度
        insideCircleRectF = new RectF(layoutRect.left + 1.5f * textWidth, layoutRect.top + 1.5f * textWidth,
                layoutRect.right - 1.5f * textWidth, layoutRect.bottom - 1.5f * textWidth);
        // 外环半径
        outsideCircleRadius = circleX - textWidth;
        // 内环半径
        insideCircleRadius = circleX - 1.5f * textWidth;

        LogUtil.info(TAG, "秒每度 ：" + unitSecPerDegree);
    }

    // 获取文字高度(用于美化)
    private float getTextHeight() {
        Paint.FontMetrics fm = paintText.getFontMetrics();
        // Ascent is negative, so descent - ascent is the full line height, which is then trimmed
        // by 2 pixels.
        return (float) Math.ceil(fm.descent - fm.ascent) - 2;
    }

    // 获取文字宽度
    private float getTextWidth(String text) {
        return paintText.measureText(text);
    }
    private float getOneTextWidth(){
        return getTextWidth("0");
    }

    // 获取时间戳在当天对应的秒数 (时:分:秒)
    private int getSec(String timestamp) {
        String time = DateUtils.formatDate(DateUtils.parseDate(timestamp, 14), 16);
        // Seconds since midnight, taken from the reformatted 'hours:minutes:seconds' text. For
        // example, 23:30:15 gives 23×3600 + 30×60 + 15 = 84,615.
        int sec = Integer.parseInt(time.split(":")[0]) * 3600 + Integer.parseInt(time.split(":")[1]) * 60;
        return Integer.parseInt(time.split(":")[2]) + sec;
    }

    // 获取两个时间戳的间隔时间 ms
    private long getIntervalTimestamp(String start, String end) {
        // The absolute difference makes the order of the two arguments irrelevant, so the sweep is
        // never negative.
        return Math.abs(DateUtils.parseDate(end, 14) - DateUtils.parseDate(start, 14));
    }

    // 数据图的点
    class MyPoint {
        public float startAngle; // 开始绘制的角度
        public float sweepAngle; // 扫过的角度
        public int colorId; // 颜色

        public MyPoint(float startAngle, float sweepAngle, int colorId) {
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.colorId = colorId;
        }
    }
}
