/*
 * Paints a round tank of water whose surface is a sine wave spanning exactly one period across the
 * view's width. Each setter stores its value and calls invalidate, so the next onDraw uses it, and
 * setting the shift ratio repeatedly from 0 to 1 slides the wave one full wavelength. onDraw clips
 * to a circle inset by the border width, draws the behind wave and then the front wave through
 * drawWave, and strokes the border outside the clip.
 */
package com.ralderex.internet.speed.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills a circle with water up to the water level ratio. The surface is a sine wave
 * drawn twice, a behind wave half a period ahead of the front one; the shift ratio moves both.
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE
    }

    /**
     * Fraction of the height under water: 0 puts the surface at the bottom edge and 1 at the top;
     * values are not clamped.
     */
    private float waterLevelRatio = 0.5f;
    private float waveShiftRatio = 0f;
    private int behindWaveColor = 0x2846AB4F;
    private int frontWaveColor = 0x6046AB4F;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    /** The circle is the only shape. */
    public void setShapeType(ShapeType shapeType) {
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        this.behindWaveColor = behindWaveColor;
        this.frontWaveColor = frontWaveColor;
        invalidate();
    }

    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // Nothing is drawn until layout has given the view a size.
        if (width == 0 || height == 0)
            return;
        float border = borderPaint.getStrokeWidth();
        Path shape = new Path();
        // The radius shrinks by the full stroke width because the border stroke is centred half a
        // stroke further out; with a 200 by 100 view and a 4 px border the water ends at radius 46
        // and the stroke spans 46 to 50.
        shape.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f - border, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(shape);
        // Drawn first so the front wave covers it; adding 0.5 shifts the sine by half a period, so
        // the two surfaces mirror each other around the level.
        drawWave(canvas, behindWaveColor, waveShiftRatio + 0.5f);
        drawWave(canvas, frontWaveColor, waveShiftRatio);
        canvas.restore();
        if (border > 0)
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f - border / 2f, borderPaint);
    }

    private void drawWave(Canvas canvas, int color, float shiftRatio) {
        int width = getWidth(), height = getHeight();
        // With height 100 and ratio 0.5 the surface sits at y 50 and swings 5 px up and down.
        float level = height * (1 - waterLevelRatio);
        float amplitude = height * 0.05f;
        Path wave = new Path();
        // The path starts at the bottom-left corner and ends at the bottom-right, so closing it
        // fills everything below the curve; x runs to width inclusive, giving width + 1 samples.
        wave.moveTo(0, height);
        for (int x = 0; x <= width; x++) {
            double angle = 2 * Math.PI * (x / (double) width + shiftRatio);
            wave.lineTo(x, (float) (level + amplitude * Math.sin(angle)));
        }
        wave.lineTo(width, height);
        wave.close();
        wavePaint.setColor(color);
        canvas.drawPath(wave, wavePaint);
    }
}
