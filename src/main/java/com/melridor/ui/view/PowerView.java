/*
 * Draws a small battery indicator. While charging, it shows only the charge bitmap; otherwise it
 * shows the battery bitmap with a grey fill whose width is a percentage of dp(16). init converts
 * every size to pixels and places the rectangle once. setPowerNumber and setIsCharege change the
 * state and invalidate, and onDraw derives the rectangle's left edge from the current width.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;

public class PowerView extends View {

    float powerNumberWidth=48;
    float bodyHeight=20;
    float borderWidth=3;
    float paddingLeft=8;
    float paddingTop=4;
    RectF powerNumber;
    Paint powerNumberPaint=new Paint();
    boolean isCharege;
    Context context;

    public PowerView(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public PowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public PowerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init();
    }
    /**
     * Runs from every constructor after context is set, so dp can use it.
     */
    public void init(){
        powerNumberWidth=dp(16);
        bodyHeight=dp(7);
        borderWidth=dp(1);
        paddingLeft=dp((float) 2.66);
        paddingTop=dp((float) 1.33);
        // The right edge stays at paddingLeft+borderWidth+dp(16); only the left edge changes
        // later.
        powerNumber=new RectF(
                paddingLeft+borderWidth,
                paddingTop+borderWidth,
                paddingLeft+borderWidth+powerNumberWidth,
                paddingTop+borderWidth+bodyHeight);
    }

    public float dp(float dp){
        return ErrorMessages.dpToPx(context,dp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view always measures 20 by 11 dp, whatever the parent's measure specs ask for.
        setMeasuredDimension((int) dp(20), (int) dp(11));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is decoded from resources on each draw.
        Bitmap bm=BitmapFactory.decodeResource(getResources(), isCharege?R.drawable.connectcare_pic_charge:R.drawable.connectcare_pic_battery);
        if(isCharege){
            canvas.drawBitmap(bm,0,0,null);
        }else {
            // paddingLeft is dp(2.66), so diff is powerNumberWidth and the fill grows leftward
            // from the fixed right edge. At 50%, left = right - dp(8).
            float diff=paddingLeft+powerNumberWidth-dp((float) 2.66) ;
            powerNumber.left=powerNumber.right-(diff);
            powerNumberPaint.setColor(Color.parseColor("#959595"));
            canvas.drawBitmap(bm,0,0,null);
            canvas.drawRect(powerNumber,powerNumberPaint);

        }
    }
    public void setPowerNumber(float number){
        // number is a percentage: 100 gives the full dp(16), and 25 gives dp(4).
        powerNumberWidth=dp(16)*number/100;
        invalidate();
    }
    public void setIsCharege(boolean isCharege){
        this.isCharege=isCharege;
        invalidate();
    }

}
