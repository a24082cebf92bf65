/*
 * Draws a daily usage bar chart as a custom view. setData copies the caller's list in reverse,
 * records the largest usage of each kind and the recommended daily amount, then invalidates.
 * onDraw scales each day's mobile usage against the mobile maximum to draw one white bar per
 * equal-width slot, a dashed line at the recommended level with a caption at the top, and a
 * notched pointer with a text label under the selected day. Touches pick the selected day from the
 * x position and redraw. setData must run before the first draw or touch, since both read
 * usageItemList directly.
 */
package com.ralderex.internet.speed.meter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ralderex.internet.speed.meter.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class GalaxyUsageGraphView extends View implements View.OnTouchListener {
	
	
	/**
	 * Values for setGraphMode. The mode only chooses which usage the selected-day label shows;
	 * bars always use mobile usage.
	 */
	public static int MODE_MOBILE = 1;
	public static int MODE_WIFI = 2;
	


	/**
	 * This constructor leaves both paddings at zero and registers no touch listener.
	 */
	public GalaxyUsageGraphView(Context context) {
		super(context);
	}
	/**
	 * Vertical insets in pixels, read from the view's styled attributes; the bar area height is
	 * the view height minus both.
	 */
	float paddingTop = 0.0f ;
	float paddingBottom  = 0.0f;
	private Context context;
	
	
	public GalaxyUsageGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
	    TypedArray a = context.getTheme().obtainStyledAttributes(
	            attrs,
	            R.styleable.GalaxyUsageGraphView,
	            0,0
	    );

	    try {
	    	// Indexes 0 and 1 of the styleable array give the top and bottom padding, each
	    	// defaulting to 0.
	    	paddingTop  = a.getDimension(0,0.0f);
	    	paddingBottom  = a.getDimension(1, 0.0f);
	    } finally {
	        // Recycling in finally returns the TypedArray even if reading a dimension throws.
	        a.recycle();
	    }
	    // Listening to its own touches is what lets onTouch move the selection.
	    this.setOnTouchListener(this);

	}
	/**
	 * Largest per-day usage seen by setData; only the mobile value sets the vertical scale in
	 * onDraw.
	 */
	private long mobileMaxUsageBytes=0 ;
	private long wifiMaxUsageBytes=0;
	private long totalMaxUsageBytes=0;
    private List<UsageItem> usageItemList;
    private long dailyRecommendedUsage = 0L;
    /**
     * Index into usageItemList of the highlighted day, which gets the pointer and the label.
     */
    private int selectedDayId = 0;
    private int graphMode = GalaxyUsageGraphView.MODE_MOBILE;
    
    public void setGraphMode(int mode){
    	graphMode = mode;
    }
    
    public void setData(List<UsageItem> usageItems,long dailyRecomendedUsage){

        mobileMaxUsageBytes=0 ;
        usageItemList=new ArrayList<UsageItem>();
        // The copy walks from the last element down to index 1, so input [a, b, c, d] becomes [d,
        // c, b].
        for(int i=usageItems.size() -1 ; i>0;i--){
            usageItemList.add(usageItems.get(i)) ;}
        this.dailyRecommendedUsage = dailyRecomendedUsage;
        // The selection starts in the middle of the copy, so 7 items select index 3.
        selectedDayId = usageItemList.size()/2;

        for(int i=0;i<usageItemList.size();i++){
            UsageItem usageItem=usageItemList.get(i);
            if(mobileMaxUsageBytes<usageItem.mobileUsage){
                mobileMaxUsageBytes=usageItem.mobileUsage;
            }
            if(wifiMaxUsageBytes < usageItem.wifiUsage){
            	wifiMaxUsageBytes = usageItem.wifiUsage;
            }
            if(totalMaxUsageBytes < usageItem.totalUsage){
            	totalMaxUsageBytes = usageItem.totalUsage;
            }
        }
        Log.i("tags", mobileMaxUsageBytes+" max Mobile");
        // Raising the scale to the recommended amount keeps the dashed line inside the bar area.
        // For example, a max of 400 MB with 500 MB recommended gives a scale of 500, so the line
        // sits at the top and the tallest bar reaches 80%.
        if(mobileMaxUsageBytes<dailyRecomendedUsage){
        	mobileMaxUsageBytes=dailyRecomendedUsage;
        }
        invalidate();

    }
    /**

     * Draw statistics 

     */
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	PreferenceManager.getDefaultSharedPreferences(context);
    	boolean isOpenedDailyRecommended = true;
    	float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,getResources().getDisplayMetrics());
    	// A floor of 1 keeps the divisions below from dividing by zero.
    	long maxUsageBytes = Math.max(mobileMaxUsageBytes, 1);
    	int graphDisplayHeight = (int) (getHeight()-paddingBottom - paddingTop);
    	
    	if(usageItemList.size()!=0){
            Paint mobilePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
            mobilePaint.setColor(Color.WHITE);
            float strokeDp = 1*dp;
            float recommendLinePathLength = 10*strokeDp;
            float dpsWidth = 5*dp;
            mobilePaint.setStrokeWidth(recommendLinePathLength);

            mobilePaint.setStrokeWidth(strokeDp);
            mobilePaint.setColor(Color.WHITE);
            mobilePaint.setStyle(Style.STROKE);
            mobilePaint.setPathEffect(new DashPathEffect(new float[]{dpsWidth, dpsWidth}, 0));
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,getResources().getDisplayMetrics());
            Paint dailyRecommendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dailyRecommendPaint.setTextSize(textSize);
            dailyRecommendPaint.setColor(Color.WHITE);
            dailyRecommendPaint.setStyle(Style.STROKE);
            dailyRecommendPaint.setStrokeWidth(2);
            String dailyRecommendText =  "";
            if(isOpenedDailyRecommended){
            	dailyRecommendText=getResources().getString(R.string.recommended_daily) +" "+ Tools.getFormatedUsageForSmallStatistics(dailyRecommendedUsage);
            }else{
            	dailyRecommendText = getResources().getString(R.string.recommended_daily) + " XX MB";
            }
            float dailyRecommendTextWidth = dailyRecommendPaint.measureText(dailyRecommendText);
            // The caption is centred horizontally, with its baseline at textSize so the text sits
            // at the top edge.
            canvas.drawText(dailyRecommendText, (getWidth()-dailyRecommendTextWidth)/2, 0+textSize, dailyRecommendPaint);
            if(!isOpenedDailyRecommended){
            	Bitmap lock = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
            	Bitmap lockResized = Bitmap.createScaledBitmap(lock, (int)(textSize*1.5), (int)(textSize*1.5), false);
            	canvas.drawBitmap(lockResized, (getWidth() + dailyRecommendTextWidth)/2 - textSize*3, 0, mobilePaint);
            }
            // Two dashed segments at half the text height run from each view edge to the caption,
            // framing it.
            canvas.drawLine(0, textSize/2, (getWidth()-dailyRecommendTextWidth)/2, textSize/2, mobilePaint);
            canvas.drawLine((getWidth()+dailyRecommendTextWidth)/2, textSize/2, getWidth(), textSize/2, mobilePaint);
            // Every y position scales against the mobile maximum: y = height - value*height/max,
            // in long arithmetic. For example, height 400, value 150 and max 600 give 400 - 100 =
            // 300, then shifted by paddingTop. The max is at least 1, so days that are all zero
            // with no recommendation lie on the bottom edge.
            float recommendedUsageValueInPx=graphDisplayHeight-dailyRecommendedUsage*graphDisplayHeight/maxUsageBytes;
            Path singleCurvePath=new Path();
            singleCurvePath.moveTo(0, recommendedUsageValueInPx+paddingTop);
            // A control point equal to the start makes the quad a straight horizontal dashed line
            // across the full width.
            singleCurvePath.quadTo(0,recommendedUsageValueInPx+paddingTop,getWidth(),recommendedUsageValueInPx+paddingTop);
            canvas.drawPath(singleCurvePath, mobilePaint);
            // The dash and stroke are cleared so the bars below are solid fills.
            mobilePaint.setPathEffect(null);
            mobilePaint.setStyle(Style.FILL);
            for(int i=0;i<usageItemList.size();i++){
                mobilePaint.setColor(Color.WHITE);
                //graph 
                float graphLeftX=getWidth()*i/(usageItemList.size());//value of x in canvas in pixel  
                float graphHeight= graphDisplayHeight-usageItemList.get(i).mobileUsage*graphDisplayHeight/maxUsageBytes + paddingTop;//value of y in canvas in pixel
                // getWidth()/30 is integer division. For a width of 600 it gives 20, so graphWidth
                // is 10 and each bar spans from slotLeft+5 to slotLeft+15.
                float graphRight= graphLeftX+ (getWidth()/30)*0.5f*1.5f;
                float graphBottom = graphDisplayHeight+paddingTop;
                float graphWidth = (getWidth()/30)*0.5f;
                canvas.drawRect(graphLeftX+graphWidth/2, graphHeight, graphRight, graphBottom, mobilePaint); // main bar
                
                // base strip under the bar
                float graphBottomStartPoint=graphDisplayHeight+paddingTop + dp*0;
                // A strip graphWidth tall is drawn under every bar, so a day with zero usage still
                // shows a mark.
                canvas.drawRect(graphLeftX+graphWidth/2, graphBottomStartPoint, graphRight, graphBottomStartPoint+graphWidth, mobilePaint);
                
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,3,getResources().getDisplayMetrics());
                if(usageItemList.get(i).mobileUsage < dailyRecommendedUsage){
                	mobilePaint.setColor(Color.WHITE);
                }else{
                	mobilePaint.setColor(Color.WHITE);
                }
            }
            // selected day pointer
            float pointerPosX1 = selectedDayId*getWidth()/(usageItemList.size()) ;
            float pointerPosX2 = selectedDayId*getWidth()/(usageItemList.size())+getWidth()/(usageItemList.size())/2.0f;
            float pointerPosX3 = (selectedDayId+1)*getWidth()/(usageItemList.size());
            float pointerHeight = 20*dp/4;
            float graphBottomWidth = (getWidth()/30)*0.5f;
            float graphPointerPosY = graphDisplayHeight+paddingTop+ dp*0+graphBottomWidth + pointerHeight + dp*3 ;
            canvas.drawLine(0, graphPointerPosY, pointerPosX1, graphPointerPosY, mobilePaint);
            canvas.drawLine(pointerPosX1, graphPointerPosY, pointerPosX2, graphPointerPosY - pointerHeight, mobilePaint);
            canvas.drawLine(pointerPosX2, graphPointerPosY - pointerHeight, pointerPosX3,graphPointerPosY , mobilePaint);
            canvas.drawLine(pointerPosX3, graphPointerPosY, getWidth(), graphPointerPosY, mobilePaint);
            
            // selected day label
            long usage = (graphMode == GalaxyUsageGraphView.MODE_MOBILE)?usageItemList.get(selectedDayId).mobileUsage : usageItemList.get(selectedDayId).wifiUsage;
            String dateInfoStr =  ((graphMode == GalaxyUsageGraphView.MODE_MOBILE)?getResources().getString(R.string.only_mobile) + " : " : "WiFi : ") + usageItemList.get(selectedDayId).dateLongFormat + " : "+Tools.getFormatedUsageForSmallStatistics(usage);

            float textSizeDatesIndecatorText = 18*dp;
            mobilePaint.setTextSize(textSizeDatesIndecatorText);
            float dateStrWidth = mobilePaint.measureText(dateInfoStr) ;
            // The label baseline sits 20 dp below the pointer line.
            graphPointerPosY+=20*dp;
            // The label is drawn with a 2 px stroke, so the text appears outlined rather than
            // filled.
            mobilePaint.setStrokeWidth(2);
            mobilePaint.setStyle(Style.STROKE);
            canvas.drawText(dateInfoStr, (getWidth()-dateStrWidth)/2, graphPointerPosY, mobilePaint);
        }

    }

    @Override

    protected void onLayout(boolean changed, int left, int top, int right,

                            int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // Redrawing after layout is needed because every position depends on getWidth and
        // getHeight.
        invalidate();

    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float mx = event.getX(); 
		// The x position maps proportionally to a slot. A 600 px width with 30 days and a touch at
		// 250 gives 30*250/600 = 12.
		int id = (int) ((usageItemList.size())*mx/this.getWidth());
		if(id!=selectedDayId){
			selectedDayId = id;
			// The clamps run in order: a cap of 30, then the last valid index, then 0. An empty
			// list therefore yields -1 and then 0.
			if(selectedDayId>30){
				selectedDayId=30;
			}
			// keep the selection inside the list when the touch leaves the view
			if(selectedDayId>=usageItemList.size()){
				selectedDayId=usageItemList.size()-1;
			}
			if(selectedDayId<0){
				selectedDayId=0;
			}
			invalidate();
		}
		Log.i("tags", ""+id);
		// Consuming the event keeps move events coming, so the selection follows a dragging
		// finger.
		return true;
	}

}
