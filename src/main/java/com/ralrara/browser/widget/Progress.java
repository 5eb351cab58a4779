/*
 * Horizontal progress bar built from the background and progress layers of the progress_horizontal
 * layer drawable. The background fills the whole view. The progress layer is set to full level and
 * clipped to the first _progress percent of the width, so the clip alone sets the visible length.
 * setProgress schedules a redraw with postInvalidate. onMeasure asks for at least 8 px each way,
 * or the view background's intrinsic size if that is larger.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrara.browser.R;

public class Progress extends View {
    final int MSG = 123;

    final int MIN_WIDTH = 8;

    static final String TAG = Progress.class.getName();

    Drawable _backgroundDraw;

    LayerDrawable _barDraw;

    Paint _barPaint;

    Context _ctx;

    int _minHeight;

    int _minWidth;

    int _progress;

    Drawable _progressDraw;

    public Progress(Context context) {
        super(context);
        _ctx = context;
        init();
    }

    public Progress(Context ctx, AttributeSet as) {
        super(ctx, as);
        _ctx = ctx;
        init();
    }

    public Progress(Context ctx, AttributeSet as, int defStyle) {
        super(ctx, as, defStyle);
        _ctx = ctx;
        init();
    }

    /**
     * Not clamped: 0 to 100 maps across the width. Above 100, the clip extends past the view and
     * the full bar shows; below 0, none of the progress layer shows.
     */
    public void setProgress(int progress) {
        _progress = progress;
        postInvalidate();
    }

    public int getProgress() {
        return _progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Multiplies before dividing so that integer division keeps precision. For example, 40
        // percent of 250 px gives 10000 / 100 = 100 px.
        int right = _progress * w / 100;
        _backgroundDraw.setBounds(0, 0, w, h);
        _backgroundDraw.draw(canvas);
        // The clip is not restored afterwards, so it must come after the background is drawn, or
        // the background would be cut too.
        canvas.clipRect(0, 0, right, h);
        _progressDraw.setBounds(0, 0, w, h);
        _progressDraw.draw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int bgw = 0;
        int bgh = 0;
        Drawable bg = getBackground();
        if (bg != null) {
            bgw = bg.getIntrinsicWidth();
            bgh = bg.getIntrinsicHeight();
        }
        int dw = Math.max(_minWidth, bgw);
        int dh = Math.max(_minHeight, bgh);
        // Only the height also respects the suggested minimum. resolveSize then fits both sizes to
        // the parent's measure specs.
        dh = Math.max(dh, getSuggestedMinimumHeight());
        int w = resolveSize(dw, widthMeasureSpec);
        int h = resolveSize(dh, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    private void init() {
        _progress = 0;
        _minWidth = MIN_WIDTH;
        _minHeight = MIN_WIDTH;
        // The resource must be a layer list with background and progress layer ids; otherwise the
        // cast or the setLevel call below throws.
        _barDraw = (LayerDrawable) _ctx.getResources().getDrawable(R.drawable.progress_horizontal);
        _backgroundDraw = _barDraw.findDrawableByLayerId(android.R.id.background);
        _progressDraw = _barDraw.findDrawableByLayerId(android.R.id.progress);
        // 10000 is the maximum drawable level, so the progress layer always renders at full extent
        // and onDraw's clip decides how much shows.
        _progressDraw.setLevel(10000);
    }
}
