/*
 * Draws a seven-day chart of stacked sleep columns and reports the segment a user touches. setData
 * buckets the records into seven days, sums each day's nonzero-score and score-0 time, and keeps
 * the largest day total for scaling. It fills timestamps and durations with two entries per day,
 * in the same order onDraw adds segmentRects, so one selected index serves all three lists. A
 * touched segment stays selected and is reported to the listener on every redraw.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melridor.contract.ContractHelper;
import com.melridor.data.model.DailySleepRecord;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrendSleepView extends View {
    private final Context context;
    private final Paint deepPaint=new Paint();
    private final Paint deepSelectedPaint=new Paint();
    private final Paint lightPaint=new Paint();
    private final Paint lightSelectedPaint=new Paint();
    private final Paint labelPaint=new Paint();

    private final List<RectF> segmentRects=new ArrayList<RectF>();

    ArrayList<DailySleepRecord> dailyStats= new ArrayList<DailySleepRecord>();
    private long maxTotal=0;
    private List<Long> timestamps=new ArrayList<Long>();
    private List<Long> durations=new ArrayList<Long>();
    private int topOffset=100,bottomOffset=100;
    private int selectedIndex=-1;

    /**
     * One day is 86400000 ms; dayOffsetMillis adds 21 hours to each day's date.
     */
    private final Long oneDayMillis =24*60*60*1000L;
    final Long dayOffsetMillis=21*60*60*1000L;


    public interface OnTimeRangeSelectedListener{
        void onTimeRangeSelected(long timestamp,boolean deep,long duration);
    }

    private OnTimeRangeSelectedListener listener=null;


    public TrendSleepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        this.init();
    }

    private void init(){
        this.deepPaint.setColor(Color.parseColor("#ffc700"));
        this.deepSelectedPaint.setColor(Color.parseColor("#ff9000"));
        this.lightPaint.setColor(Color.parseColor("#ffdd63"));
        this.lightSelectedPaint.setColor(Color.parseColor("#ffa663"));

        this.labelPaint.setTextSize(ErrorMessages.dpToPx(this.context,13));
        this.labelPaint.setColor(Color.WHITE);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);

        this.topOffset=ErrorMessages.dpToPx(this.context,33);
        this.bottomOffset=ErrorMessages.dpToPx(this.context,20);
    }

    /**
     * Reports the last entry, the score 0 part of the last day, as not deep. It needs setData with
     * records first, or get throws.
     */
    public void selectLast(){
        // With seven days there are 14 entries, so last is 13.
        int last=this.timestamps.size()-1;
        if(listener!=null)listener.onTimeRangeSelected(this.timestamps.get(last),false,this.durations.get(last));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        segmentRects.clear();
        int w=this.getWidth();
        // h is the chart height above the bottom strip; columns grow up from it.
        int h=(int)((this.getHeight()-this.bottomOffset)*1f);
        // Records with no time on any of the seven days (maxTotal 0) are no data as well.
        if(this.dailyStats==null||this.dailyStats.isEmpty()||this.maxTotal==0){
            canvas.drawText(this.context.getString(R.string.String_No_Data), w/2, h/2, this.labelPaint);
        }else{
            float tempX=0,temp1;
            // Columns and gaps alternate, so seven days need 15 intervals. The division is on
            // ints; for example, width 1000 gives 66.
            float interval =w/(this.dailyStats.size()*2+1);
            for(int i=0;i<this.dailyStats.size();i++){
                tempX+=interval;
                float left=tempX;
                // With maxTotal 8 hours and h 400, a 4-hour day starts at 200. One hour of
                // nonzero-score time makes the top segment 200..250, and the score-0 part fills
                // 250..400.
                temp1 =h-h*(this.dailyStats.get(i).getDeepSleep()+this.dailyStats.get(i).getLightSleep())/this.maxTotal;
                RectF rt=new RectF(left,temp1,tempX+=interval,temp1+h*this.dailyStats.get(i).getDeepSleep()/this.maxTotal);
                canvas.drawRect(rt,this.deepPaint);
                this.segmentRects.add(rt);
                rt=new RectF(left,temp1+h*this.dailyStats.get(i).getDeepSleep()/this.maxTotal,tempX,h);
                canvas.drawRect(rt,this.deepSelectedPaint);
                this.segmentRects.add(rt);
            }
            if(this.selectedIndex!=-1){
                RectF temp=this.segmentRects.get(this.selectedIndex);
                // Even indices are each day's upper, nonzero-score segment, reported as deep.
                boolean isDeep=this.selectedIndex%2==0;
                canvas.drawRect(temp,isDeep?this.lightPaint:this.lightSelectedPaint);
                // The callback runs inside onDraw, so it fires on each redraw while the selection
                // lasts.
                if(listener!=null)listener.onTimeRangeSelected(this.timestamps.get(this.selectedIndex),isDeep,this.durations.get(this.selectedIndex));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                for(int i=0;i<this.segmentRects.size();i++){
                    if(this.segmentRects.get(i).contains(event.getX(),event.getY())){
                        this.selectedIndex=i;
                        this.invalidate();
                        // Touches outside every segment keep the earlier selection; only setData
                        // clears it.
                        return true;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }
    /**
     * Returns {nonzero-score total, score-0 total} in milliseconds over the seven days; null or
     * empty records leave the view empty and return {0, 0}. startTime is unboxed, so it must be
     * non-null when records are given.
     */
    public long[] setData(List<DailySleepRecord> records, Long startTime, OnTimeRangeSelectedListener listener){
        this.listener=listener;
        this.selectedIndex=-1;
        this.maxTotal =0;
        this.dailyStats=new ArrayList<DailySleepRecord>();
        this.timestamps=new ArrayList<Long>();
        this.durations=new ArrayList<Long>();
        long[] temps;
        if(records!=null&&!records.isEmpty()){
            this.dailyStats=new ArrayList<DailySleepRecord>();
            for(int i=0;i<7;i++){
                DailySleepRecord temp1 =new DailySleepRecord();
                // Day i is dated startTime + (i+1)*oneDayMillis + dayOffsetMillis; for example,
                // day 0 is 45 hours after startTime.
                temp1.setDate(new Date(startTime+(i+1)* this.oneDayMillis +this.dayOffsetMillis));
                this.dailyStats.add(temp1);
            }
            long ts1=0,ts2=0,tp1,tp2;
            for(DailySleepRecord i:this.dailyStats){
                tp1=0;
                tp2=0;
                // sum the segments of the first record that falls on this day
                for(DailySleepRecord record:records){
                    if(!ContractHelper.isSameDay(i.getTimestamp(),record.getTimestamp()))continue;
                    for(int j=0;j<record.getSleepRecords().size();j++){
                        long t1= record.getSleepRecords().get(j).getEndTime().getTime()-
                                         record.getSleepRecords().get(j).getStartTime().getTime();
                        if(record.getSleepRecords().get(j).getScore()==0)tp2+=t1;
                        else tp1+=t1;
                    }
                    break;
                }
                i.setDeepSleep(tp1);
                i.setLightSleep(tp2);
                ts1+=tp1;
                ts2+=tp2;
                // maxTotal is the largest day's sum, so the tallest column fills the full height.
                if(this.maxTotal <tp1+tp2)this.maxTotal =tp1+tp2;

                // Adding the nonzero-score entry before the score-0 one matches the order in which
                // onDraw adds the two segments.
                this.durations.add(tp1);
                this.timestamps.add(i.getTimeMillis());
                this.durations.add(tp2);
                this.timestamps.add(i.getTimeMillis());
            }
            temps=new long[]{ts1,ts2};
            this.postInvalidate();
        }else{
            temps=new long[2];
            this.postInvalidate();
        }
        return temps;
    }
}
