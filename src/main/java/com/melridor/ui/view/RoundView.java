/*
 * Draws two concentric ring gauges that animate toward target percentages. The first onDraw with
 * width 0 runs init, which builds the paints and bounds from the view's width. Each draw then
 * advances progress and innerProgress by one point toward their targets and invalidates again
 * until both arrive. A value over 100 draws a full ring and overlays the part beyond 100 in the
 * reversed gradient.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.melridor.ui.util.ErrorMessages;

public class RoundView extends View {
    private Paint mPaint = new Paint();
    private Paint trackPaint = new Paint();
    private Paint outerArcPaint = new Paint();
    private Paint innerArcPaint=new Paint();
    private Paint innerProgressPaint=new Paint();

    /**
     * Each progress pair reverses its track pair's colors.
     */
    private int[] outerTrackColors = new int[] { Color.YELLOW,Color.RED};
    private int[] outerProgressColors = new int[] {Color.RED,Color.YELLOW};
    private int[] innerTrackColors = new int[] { Color.parseColor("#a1ff00"),Color.parseColor("#10bf00")};
    private int[] innerProgressColors = new int[] {Color.parseColor("#10bf00"),Color.parseColor("#a1ff00") };
    private Shader outerTrackShader, innerTrackShader, outerProgressShader,innerProgressShader;
    private int width;
    private float center;
    private float strokeWidth;
    private RectF outerRect, innerRect;

    private float progress=0,innerProgress=0;
    /**
     * A target of exactly 0 skips that ring's arcs, while the starting -8 does not.
     */
    private float targetProgress=-8,innerTargetProgress=-8;

    private Context context;

    public RoundView(Context context) {
        super(context);
        this.context = context;
    }

    public RoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Reads the width after layout, so it only works once the view has a size. Both rectangles use
     * the width for their height too, so the rings fit a square of the width.
     */
    public void init() {
        width = this.getWidth();
        // width/2 is integer division; for example, 301 gives 150.
        center = width / 2;
        strokeWidth = ErrorMessages.dpToPx(context, 16);
        mPaint.setAntiAlias(true);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        trackPaint = new Paint(mPaint);
        //外軌
        outerArcPaint = new Paint(mPaint);
        //內行
        innerArcPaint=new Paint(mPaint);
        //內軌
        innerProgressPaint=new Paint(mPaint);

        trackPaint.setColor(Color.parseColor("#321F18"));
        outerTrackShader = new SweepGradient(center, center, outerTrackColors, null);
        outerArcPaint.setShader(outerTrackShader);

        innerTrackShader = new SweepGradient(center, center, innerTrackColors, null);
        innerArcPaint.setShader(innerTrackShader);

        outerProgressShader= new SweepGradient(center, center, outerProgressColors, null);
        mPaint.setShader(outerProgressShader);

        innerProgressShader=new SweepGradient(center,center,innerProgressColors,null);
        innerProgressPaint.setShader(innerProgressShader);


        // The outer ring's radius, center - strokeWidth, matches the track circle drawn in onDraw,
        // and the inner ring sits one stroke further in.
        outerRect = new RectF(strokeWidth, strokeWidth, width - strokeWidth, width - strokeWidth);
        innerRect=new RectF(strokeWidth*2,strokeWidth*2,(width)-(strokeWidth*2),(width)-(strokeWidth*2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (width == 0)
            init();
        // Rotating by -82 degrees moves the start of every arc and gradient; arcs begin at 8
        // degrees in that frame.
        canvas.rotate(-82, center, center);
        canvas.drawCircle(width / 2, width / 2, center - strokeWidth, trackPaint);
        if(progress>100&&targetProgress!=0) {
            canvas.drawArc(outerRect, 0, 360, false, outerArcPaint);
            canvas.save();
            canvas.rotate(-8,center,center);
            // Past 100, the sweep is the overflow plus 8: progress 130 gives 468 - 360 + 8 = 116
            // degrees, drawn in a frame rotated a further -8.
            canvas.drawArc(outerRect, 8, progress * 360 / 100 - 360 + 8, false, mPaint);
            canvas.restore();
        }else if (targetProgress!=0){
            canvas.drawArc(outerRect, 8, progress * 360 / 100, false, outerArcPaint);
        }
        if(innerProgress>100&&innerTargetProgress!=0){
            canvas.drawArc(innerRect, 0, 360, false, innerArcPaint);
            canvas.save();
            canvas.rotate(-8,center,center);
            canvas.drawArc(innerRect, 8, innerProgress*360/100-360+8, false, innerProgressPaint);
            canvas.restore();
        }else if(innerTargetProgress!=0) {
            canvas.drawArc(innerRect, 8, innerProgress*360/100 , false, innerArcPaint);
        }
        // Progress stops at the target, e.g. target 50 ends at 50.
        if(innerProgress<innerTargetProgress){
            innerProgress++;
            dirty=true;
        }
        if(progress<targetProgress){
            progress++;
            dirty=true;
        }
        // dirty makes each frame request another until both values reach their targets.
        if(dirty) {
            invalidate();
            dirty=false;
        }
    }
    boolean dirty=false;
    public void setProgress(int innerTarget,int target){
        innerTargetProgress =innerTarget;
        targetProgress =target;
        // Both values restart from 0, so each call replays the animation.
        innerProgress=0;
        progress=0;
        invalidate();
    }

}
