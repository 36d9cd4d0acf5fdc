/*
 * Animated voice level indicator that keeps redrawing itself. In line mode it draws a flat bar
 * plus 20 sine curves whose height follows the volume. In bar mode it draws outlined bars that
 * drift right, each sized by the volume at its creation. setVolume only raises targetAmplitude;
 * the frame loop that onDraw keeps alive through run() moves amplitude up toward that target and
 * back down to 10, and both modes draw from amplitude. Attributes read at construction choose the
 * mode and sizes, and only line mode builds the path list.
 */
package com.tutk.kalay.xunfei;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.tutk.kalay.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VoiceLineView extends View 
{
	/**
	 * Values of the viewMode attribute.
	 */
	private final int modeLine = 0;
	private final int modeBar  = 1;
	
	private Paint fillPaint;
	private int fillColor = Color.BLACK;
	
	private Paint linePaint;
	private int lineColor = Color.BLACK;
	private float lineWidth = 4; 
	private int volumeFactor = 4; 
	private float maxVolume = 100;
	/**
	 * Subtracted, in radians, inside the sine, and raised by 1.5 per tick, which makes the curves
	 * scroll.
	 */
	private float phase = 0;
	private boolean volumeRising = false;
	private float curveScale = 1;
	/**
	 * Current height in pixels. 10 is the resting floor, and drawBars adds no extra height when
	 * the value is exactly 10.
	 */
	private float amplitude = 10;
	
	private int mode;
	private int step = 1;
	private float targetAmplitude = 1;
	
	/**
	 * Translation of the bar canvas; starts at 50 and grows by 6 each frame.
	 */
	private long offset = 50;
	private List<Rect> rects; 
	List<Path> wavePaths;
	private float barWidth  = 25;
	private float barGap    = 5;
	private float barHeight = 4;
	
	private long lastTick = 0;
	//绘制间隔
	private int refreshInterval = 90;
	
	public VoiceLineView(Context context) 
	{
		super(context);
		this.wavePaths = null;
		this.readAttributes(context, null);
	}
	
	public VoiceLineView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.wavePaths = null;
		this.readAttributes(context, attrs);
	}
	
	public VoiceLineView(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
		this.wavePaths = null;
		this.readAttributes(context, attrs);
	}
	
	/**
	 * 获取控件属性参数
	 * @param context
	 * @param attrs
	 */
	private void readAttributes(Context context, AttributeSet attrs) 
	{
		// attrs is null for the one-argument constructor, and then every value falls back to its
		// default.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.voiceView);
		//mode
        this.mode = ta.getInt(R.styleable.voiceView_viewMode, modeLine);
        this.lineColor    = ta.getColor(R.styleable.voiceView_lineColor, Color.BLACK);
        this.maxVolume    = ta.getFloat(R.styleable.voiceView_maxVolume, 100);
        this.volumeFactor = ta.getInt(R.styleable.voiceView_volumeFactor, 4);
        
        if (mode == this.modeBar)  
        {
        	this.barWidth =  ta.getDimension(R.styleable.voiceView_barWidth, 25);
        	this.barGap =    ta.getDimension(R.styleable.voiceView_barGap, 5);
        	this.barHeight = ta.getDimension(R.styleable.voiceView_barHeight, 4);
        }
        else
        {
        	this.fillColor = ta.getColor(R.styleable.voiceView_fillColor, Color.BLACK);
        	this.lineWidth =      ta.getDimension(R.styleable.voiceView_lineWidth, 4);
        	this.refreshInterval =  ta.getInt(R.styleable.voiceView_refreshInterval, 90);
        	this.step        =      ta.getInt(R.styleable.voiceView_step, 1); 
        	// Twenty curves; drawWaves iterates this list, which is built only in line mode.
        	this.wavePaths = new ArrayList<Path>(20);
        	for (int i = 0; i < 20; i++) {
        		wavePaths.add(new Path());
        	}
        }
        
        ta.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mode == this.modeBar) {
			drawBars(canvas);
		} else {
			drawFlatLine(canvas);
			drawWaves(canvas);
		}
		
		// Schedules the next frame, so drawing continues for as long as the view keeps drawing.
		run();
	}
	
	/**
	 * 绘制直线
	 * @param canvas
	 */
	private void drawFlatLine(Canvas canvas)  
	{  
	    if (this.fillPaint == null) {  
	        this.fillPaint = new Paint();  
	        this.fillPaint.setColor(this.fillColor);  
	        this.fillPaint.setAntiAlias(true);  
	    }  
	   
	    canvas.save();  
	    float left = 0;  
	    float top = getHeight()/2 - this.lineWidth/2;  
	    float right = getWidth();  
	    float bottom = getHeight()/2 + this.lineWidth/2;  
	    canvas.drawRect(left, top, right, bottom, this.fillPaint);  
	    canvas.restore();  
	}  

    /**
     * 绘制曲线
     * @param canvas
     */
    private void drawWaves(Canvas canvas) 
    {
        // Throttled: phase and amplitude change at most once per refreshInterval, even though line
        // mode redraws every frame.
        this.updateAmplitude();

        if (this.linePaint == null) {
            this.linePaint = new Paint();
            this.linePaint.setColor(this.lineColor);
            this.linePaint.setAntiAlias(true);
            this.linePaint.setStyle(Style.STROKE);
            this.linePaint.setStrokeWidth(2);
        }

        canvas.save();
        int offsetY = getHeight()/2;
        
        for (int i = 0; i < this.wavePaths.size(); i++) {
            this.wavePaths.get(i).reset();
            this.wavePaths.get(i).moveTo(getWidth(), getHeight()/2);
        }

        // 根据音量改变Paths
        for (float x = getWidth() - 1; x >= 0; x -= step) {
            // This is 4·A·(x/W)·(1−x/W), which is 0 at both edges and A in the middle. For
            // example, with W=400, A=20 and x=200: 40 − 20 = 20.
            this.curveScale = 4 * this.amplitude * x / getWidth() - 4 * this.amplitude * x * x / getWidth() / getWidth();
            
            for (int i = 1; i <= this.wavePaths.size(); i++) {
                float y = (float) Math.sin(((x - Math.pow(1.22, i)) * Math.PI / 180) - this.phase) * this.curveScale;
                
                // The offset reduces to y·(2i−15)/20. So i=20 scales y by 1.25, i=7 by −0.05 and
                // i=1 by −0.65, which spreads the curves into a fan.
                this.wavePaths.get(i - 1).lineTo(x, 2 * y * i/this.wavePaths.size() - 15*y/this.wavePaths.size() + offsetY);
            }
        }

        for (int i = 0; i < this.wavePaths.size(); i++) {

            if (i == this.wavePaths.size() - 1) {
                this.linePaint.setAlpha(255);
            } else {
                // Integer alpha i·130/20, so i=1 gives 6 and i=19 gives 123. Index 0 gets alpha 0
                // and the check below skips it.
                this.linePaint.setAlpha(i * 130 / this.wavePaths.size());
            }
            
            if (this.linePaint.getAlpha() > 0) {
                canvas.drawPath(this.wavePaths.get(i), this.linePaint);
            }
        }
        
        canvas.restore();
    }
    
    /**
     * 绘制柱状图
     * @param canvas
     */
    private void drawBars(Canvas canvas)
    {
        if (this.linePaint == null) {
            this.linePaint = new Paint();
            this.linePaint.setColor(this.lineColor);
            this.linePaint.setAntiAlias(true);
            this.linePaint.setStyle(Style.STROKE);
            this.linePaint.setStrokeWidth(2);
        }
        
        if (this.rects == null) {
        	this.rects = new LinkedList<Rect>();
        }
        
        int period = (int) (this.barGap + this.barWidth);
        // offset grows by 6 per frame, so the remainder falls below 6 once per period and one bar
        // is added per period. With the default period of 30, that is every fifth frame.
        if (this.offset % period < 6) {
        	// Example with period 30 and offset 60: left = −25−10−60 = −95 and right = −70. After
        	// translate(60) the bar spans −35 to −10, just off the left edge.
        	int left = (int) (-this.barWidth - 10 - this.offset + this.offset % period);
        	// Height is barHeight plus the amplitude at creation time, so each bar records the
        	// volume when it appeared.
        	int top = (int) (getHeight()/2 - this.barHeight/2 - (this.amplitude == 10 ? 0 : this.amplitude/2));
        	int right = (int) (-10 - this.offset + this.offset % period);
        	int bottom = (int) (getHeight()/2 + this.barHeight/2 + (this.amplitude == 10 ? 0 : this.amplitude/2));
        	Rect rect = new Rect(left, top, right, bottom);
        	// Width 300 with period 30 gives a limit of 12, so the list stays at 13 bars at most,
        	// with the oldest dropped first.
        	if (this.rects.size() > getWidth()/(this.barGap + this.barWidth) + 2) {
        		this.rects.remove(0);
        	}
        	
        	this.rects.add(rect);
        }

        canvas.translate(this.offset, 0);
        
        for (int i = this.rects.size() - 1; i >= 0; i--) {  
            canvas.drawRect(this.rects.get(i), this.linePaint); 
        }
        
        advanceBars();
    }

	public void setVolume(int volume)
	{
		// With maxVolume 100 and volumeFactor 4 the threshold is 16. Quieter input is ignored, and
		// nothing here redraws the view.
		if (volume > this.maxVolume*this.volumeFactor/25.0f) {
			this.volumeRising = true;
			// Integer math until the division by maxVolume. For height 300 and volume 50: 15000 /
			// 2 / 100 = 75 pixels.
			this.targetAmplitude = (getHeight()*volume)/2/this.maxVolume;  
		}
	}  
	
	/**
	 * 曲线动画的更新函数：翻转音量趋势，更新Path位置
	 */
	private void updateAmplitude() {
		// The first call always passes this test because lastTick starts at 0.
		if (System.currentTimeMillis() - this.lastTick > this.refreshInterval) {
			this.lastTick = System.currentTimeMillis();
			this.phase += 1.5;
		} else if (this.lastTick == 0) {
			this.lastTick = System.currentTimeMillis();
			this.phase += 1.5;
		} else {
			return;//间隔时间过短返回
		}
		
		// While volumeRising holds and amplitude is below target, amplitude rises by height/30 per
		// tick (integer, so 10 for height 300). Otherwise volumeRising clears and amplitude falls
		// by height/30, or by height/60 when below height/30, until it is clamped at 10.
		if (this.amplitude < this.targetAmplitude) {
			if (this.volumeRising) {
				this.amplitude += (getHeight()/30);
			} else {
				this.volumeRising = false;
				
				if (this.amplitude <= 10) {
					this.amplitude = 10;
				} else if (this.amplitude < getHeight()/30) {
					this.amplitude -= getHeight()/60;
				} else {
					this.amplitude -= getHeight()/30;
				}
			}
		} else {
			this.volumeRising = false;
			if (this.amplitude <= 10) {
				this.amplitude = 10;
			} else if (this.amplitude < getHeight()/30) {
				this.amplitude -= getHeight()/60;
			} else {
				this.amplitude -= getHeight()/30;
			}
		}
	}		
    
	/**
	 * 柱状图的更新函数：翻转音量趋势，更新柱状图位置
	 */
    private void advanceBars()
    {
    	// Runs once per bar frame with no throttle, so offset moves 6 pixels every 30 ms and
    	// amplitude changes on each frame.
    	this.offset += 6;
    	
    	if (this.amplitude < this.targetAmplitude) {
			if (this.volumeRising) {
				this.amplitude += (getHeight()/30);
			} else {
				this.volumeRising = false;
				
				if (this.amplitude <= 10) {
					this.amplitude = 10;
				} else if (this.amplitude < getHeight()/30) {
					this.amplitude -= getHeight()/60;
				} else {
					this.amplitude -= getHeight()/30;
				} 
			}
		} else {
			this.volumeRising = false;
			if (this.amplitude <= 10) {
				this.amplitude = 10;
			} else if (this.amplitude < getHeight()/30) {
				this.amplitude -= getHeight()/60;
			} else {
				this.amplitude -= getHeight()/30;
			}
		}
    }
    
	/**
	 * Bar mode asks for the next frame after 30 ms; line mode invalidates at once and relies on
	 * updateAmplitude for pacing.
	 */
	public void run() 
	{
		if (this.mode == this.modeBar) {
			this.postInvalidateDelayed(30);
		} else {
			this.invalidate();
		}
	}
}
