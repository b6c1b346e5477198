/*
 * Draws one sleep session as adjacent bars along the width, one per SleepRecord, each as wide as
 * its share of the session's total time. setRecords derives the widths, the start and end labels
 * and the first record's score, then requests a redraw. onDraw rebuilds segmentRects on each pass,
 * and onTouchEvent hit-tests them to highlight a bar and show its time label while the finger is
 * down. Bar height comes from position parity, not from each record's own score.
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

import com.melridor.customizeclass.model.SleepRecord;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SleepView extends View {
    private final Context context;

    private float[] ratios;

    private final Paint deepPaint=new Paint();
    private final Paint deepSelectedPaint=new Paint();
    private final Paint lightPaint=new Paint();
    private final Paint lightSelectedPaint=new Paint();
    private final Paint labelPaint=new Paint();

    private final List<RectF> segmentRects=new ArrayList<RectF>();

    /**
     * Holds the first record's score. Bars whose index parity equals it are drawn short and in
     * deepSelectedPaint; the others are tall. Any score other than 0 or 1 matches no parity, so
     * every bar is then tall.
     */
    private int firstSegmentState=0;

    private int topOffset=100,bottomOffset=100;
    private int selectedIndex=-1;

    private String edgeLables[];
    private List<String> segmentLabels;

    public SleepView(Context context, AttributeSet attrs) {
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rects are rebuilt from the current size, so touches are tested against what was last
        // drawn.
        this.segmentRects.clear();
        int w=this.getWidth();
        int h=this.getHeight();
        if(this.ratios==null){
            canvas.drawText(this.context.getString(R.string.String_No_Data), w/2, h/2, this.labelPaint);
        }else{
            float tempW=0;
            float tempH;
            for(int i=0;i<this.ratios.length;i++){
                // A matching bar's top is halfway down the bar area, and the other bars' top is
                // topOffset; all share the bottom edge h-bottomOffset.
                tempH=i%2==this.firstSegmentState?(h-this.bottomOffset)/2:this.topOffset;
                // Arguments evaluate left to right, so left takes the old tempW and right the
                // advanced one. For example, width 1000 with ratios 0.25 and 0.75 gives bars
                // 0..250 and 250..1000.
                RectF rt=new RectF(tempW,tempH,tempW+=(w*this.ratios[i]),h-this.bottomOffset);
                canvas.drawRect(rt,i%2==this.firstSegmentState?this.deepSelectedPaint:this.deepPaint);
                this.segmentRects.add(rt);
            }
            // The start and end labels sit on baseline h, two text sizes in from each side.
            canvas.drawText(edgeLables[0],this.labelPaint.getTextSize()*2,h,this.labelPaint);
            canvas.drawText(edgeLables[1],w-this.labelPaint.getTextSize()*2,h,this.labelPaint);
            if(this.selectedIndex!=-1){
                RectF temp=this.segmentRects.get(this.selectedIndex);
                if(this.selectedIndex%2==firstSegmentState)canvas.drawRect(temp,this.lightSelectedPaint);
                else canvas.drawRect(temp,this.lightPaint);
                // The selected record's HH:mm~HH:mm label is centered in the top strip.
                canvas.drawText(this.segmentLabels.get(this.selectedIndex),w/2,this.topOffset/2,this.labelPaint);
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
                        // Returning true on a hit lets this view receive the later up or cancel
                        // that clears the selection.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.selectedIndex=-1;
                this.invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the session's time in milliseconds as {score not 0, score 0}; null or empty input
     * shows the no-data text and returns {0, 0}. For example, a 30-minute score 1 record and a
     * 90-minute score 0 record return {1800000, 5400000} and ratios {0.25, 0.75}.
     */
    public long[] setRecords(ArrayList<SleepRecord> records){
        if(records==null||records.isEmpty()){
            this.ratios=null;
            // postInvalidate lets this be called off the UI thread.
            this.postInvalidate();
            return new long[2];
        }else{
            this.segmentLabels=new ArrayList<String>();
            List<Long> durations=new ArrayList<Long>();
            SimpleDateFormat sdf=new SimpleDateFormat("HH:mm", Locale.getDefault());
            long t1;
            long total=0;
            long totals[]=new long[2];
            totals[0]=0;
            totals[1]=0;
            for(int i=0;i<records.size();i++){
                durations.add(t1=records.get(i).getEndTime().getTime()-records.get(i).getStartTime().getTime());
                total+=t1;
                if(records.get(i).getScore()==0)totals[1]+=t1;
                else totals[0]+=t1;
                String label=sdf.format(records.get(i).getStartTime())+"~"+sdf.format(records.get(i).getEndTime());
                this.segmentLabels.add(label);
            }
            Date firstStart=null;
            Date lastEnd=null;
            if(records.size()>0){
                this.firstSegmentState=records.get(0).getScore();
                firstStart=records.get(0).getStartTime();
                lastEnd=records.get(records.size()-1).getEndTime();
            }
            float fractions[]=new float[durations.size()];
            for(int i=0;i<durations.size();i++){
                fractions[i]=(float)durations.get(i)/total;
            }
            this.ratios=fractions;
            this.edgeLables=new String[]{sdf.format(firstStart),sdf.format(lastEnd)};
            this.postInvalidate();
            return totals;
        }
    }
}
