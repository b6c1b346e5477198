/*
 * Stands in for CompactCalendarView (com.github.sundeepk.compactcalendarview), the month calendar
 * the health page picks its date with. Only what the app calls is here.
 */
package com.github.sundeepk.compactcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One month as a grid: a row of weekday names, then a row for each week. Today has a circle in the
 * current-day colour, the selected day one in the selected-day colour (drawn over today's). Tapping
 * a day selects it and tells the listener; a sideways swipe shows the next or previous month,
 * selects its first day and tells the listener.
 */
public class CompactCalendarView extends View {

    public interface CompactCalendarViewListener {
        void onDayClick(Date dateClicked);

        void onMonthScroll(Date firstDayOfNewMonth);
    }

    private Locale locale = Locale.getDefault();
    private boolean useThreeLetterAbbreviation;
    private int currentDayBackgroundColor = Color.rgb(205, 205, 205);
    private int currentSelectedDayBackgroundColor = Color.rgb(100, 68, 65);
    private CompactCalendarViewListener listener;
    /** The month shown, at its first day 00:00. */
    private final Calendar month = Calendar.getInstance();
    /** The selected day, at 00:00. */
    private final Calendar selected = Calendar.getInstance();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    public CompactCalendarView(Context context) {
        this(context, null);
    }

    public CompactCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompactCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setCurrentDate(new Date());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Date day = dayAt(e.getX(), e.getY());
                if (day == null) return false;
                selected.setTime(day);
                invalidate();
                if (listener != null) listener.onDayClick(day);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                // A swipe to the left shows the next month.
                month.add(Calendar.MONTH, velocityX < 0 ? 1 : -1);
                selected.setTime(month.getTime());
                invalidate();
                if (listener != null) listener.onMonthScroll(month.getTime());
                return true;
            }
        });
    }

    /** The locale of the weekday names and of the first day of the week. */
    public void setLocale(Locale locale) {
        this.locale = locale;
        Calendar first = Calendar.getInstance(locale);
        month.setFirstDayOfWeek(first.getFirstDayOfWeek());
        invalidate();
    }

    /** Weekday names of three letters ("Mon") instead of one ("M"). */
    public void setUseThreeLetterAbbreviation(boolean useThreeLetterAbbreviation) {
        this.useThreeLetterAbbreviation = useThreeLetterAbbreviation;
        invalidate();
    }

    public void setCurrentSelectedDayBackgroundColor(int color) {
        currentSelectedDayBackgroundColor = color;
        invalidate();
    }

    public void setCurrentDayBackgroundColor(int color) {
        currentDayBackgroundColor = color;
        invalidate();
    }

    public void setListener(CompactCalendarViewListener listener) {
        this.listener = listener;
    }

    /** Shows the month of date and selects its day. */
    public void setCurrentDate(Date date) {
        selected.setTime(date);
        startOfDay(selected);
        month.setTime(selected.getTime());
        month.set(Calendar.DAY_OF_MONTH, 1);
        invalidate();
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Columns before the month's first day in its first row. */
    private int leadingBlanks() {
        return (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
    }

    private float cellWidth() {
        return getWidth() / 7F;
    }

    private float cellHeight() {
        return getHeight() / 7F;
    }

    private Date dayAt(float x, float y) {
        int row = (int) (y / cellHeight()) - 1;
        int column = (int) (x / cellWidth());
        if (row < 0 || column > 6) return null;
        int day = row * 7 + column - leadingBlanks() + 1;
        if (day < 1 || day > month.getActualMaximum(Calendar.DAY_OF_MONTH)) return null;
        Calendar calendar = (Calendar) month.clone();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * 7 / 8, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = cellWidth(), cellHeight = cellHeight();
        float textOffset = paint.getTextSize() / 3;
        String[] names = new DateFormatSymbols(locale).getShortWeekdays();
        paint.setStyle(Paint.Style.FILL);
        for (int column = 0; column < 7; column++) {
            int weekday = (month.getFirstDayOfWeek() - 1 + column) % 7 + 1;
            String name = names[weekday];
            if (!useThreeLetterAbbreviation && name.length() > 0) name = name.substring(0, 1);
            paint.setColor(Color.GRAY);
            canvas.drawText(name, (column + 0.5F) * cellWidth, cellHeight / 2 + textOffset, paint);
        }
        Calendar today = Calendar.getInstance();
        startOfDay(today);
        Calendar day = (Calendar) month.clone();
        int blanks = leadingBlanks();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        float radius = Math.min(cellWidth, cellHeight) * 0.4F;
        for (int d = 1; d <= days; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            int cell = blanks + d - 1;
            float x = (cell % 7 + 0.5F) * cellWidth;
            float y = (cell / 7 + 1.5F) * cellHeight;
            if (day.getTimeInMillis() == today.getTimeInMillis()) {
                paint.setColor(currentDayBackgroundColor);
                canvas.drawCircle(x, y, radius, paint);
            }
            if (day.getTimeInMillis() == selected.getTimeInMillis()) {
                paint.setColor(currentSelectedDayBackgroundColor);
                canvas.drawCircle(x, y, radius, paint);
            }
            paint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(d), x, y + textOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
