package com.zalrevio.library_webview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar drawn in the given colour across the given percent of the width.
 */
public class ProgressView extends View {
    private final Paint paint = new Paint();
    private int progress;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** color as Color.parseColor reads it, e.g. "#1E90FF". */
    public void setProgressColor(String color) {
        paint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
