/*
 * Draws a two-line message centred over whatever the base TouchButton draws: a bold 16-unit first
 * line with a smaller 11-unit second line below it. setMessages supplies a list of Msg pairs and
 * resets the shown index to the first entry. onDraw renders the entry at that index, and draws no
 * text while no list has been set.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.util.ArrayList;

public class MsgStatusButton extends TouchButton {
    /**
     * One message: line1 is drawn with the bold paint, and line2 is drawn beneath it with the
     * smaller paint.
     */
    static public class Msg {
        String line1;
        String line2;
        public Msg(String a, String b) { line1 = a; line2 = b; }
    }

    static final String TAG = "MSButton";
    private Paint _txtPaint1;
    private Paint _txtPaint2;
    Paint.FontMetrics fm1;
    Paint.FontMetrics fm2;
    private int msgIx = 0;
    private String _nResults;
    boolean _isHighlighted = false;
    ArrayList<Msg> _msgs;

    public MsgStatusButton(Context context) {
        super(context);
        init();
    }

    public MsgStatusButton(Context ctx, AttributeSet as) {
        super(ctx, as);
        init();
    }

    public MsgStatusButton(Context ctx, AttributeSet as, int defStyle) {
        super(ctx, as, defStyle);
        init();
    }

    /**
     * Stores the caller's list reference, so later changes to that list show on the next redraw.
     * An empty list makes the get(msgIx) calls in onDraw throw.
     */
    public void setMessages(ArrayList<Msg> msgs) {
        _msgs = msgs;
        msgIx = 0;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Any enable or disable also clears the highlight flag before the base class handles the
        // change.
        _isHighlighted = false;
        super.setEnabled(enabled);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_msgs != null) {
            int w = getWidth();
            int h = getHeight();
            // Line heights are descent minus ascent, because ascent is negative; for example, an
            // ascent of -15 and a descent of 4 give th1 = 19.
            float th1 = fm1.descent - fm1.ascent;
            float th2 = fm2.descent - fm2.ascent;
            // center both lines vertically on the button
            float y1 = (h / 2) - (th1 + th2) / 2 - fm1.ascent;
            // y1 is the first baseline: the top of the two-line block, minus ascent. For example,
            // with h = 48, th1 = 19, th2 = 13 and ascent -15, the block top is 24 - 16 = 8 and the
            // baseline is 23.
            float w1 = _txtPaint1.measureText(_msgs.get(msgIx).line1);
            canvas.drawText(_msgs.get(msgIx).line1, (w - w1) / 2, y1, _txtPaint1);
            // Moves the baseline down by the second line's height to get the baseline of line2.
            y1 += th2;
            w1 = _txtPaint2.measureText(_msgs.get(msgIx).line2);
            canvas.drawText(_msgs.get(msgIx).line2, (w - w1) / 2, y1, _txtPaint2);
        }
    }

    /**
     * Font metrics are read once, after the text size and typeface are set, so any later change to
     * either paint's size would leave fm1 or fm2 out of date.
     */
    private void init() {
        _txtPaint1 = new Paint();
        _txtPaint1.setAntiAlias(true);
        _txtPaint1.setColor(0xff000000);
        _txtPaint1.setTextSize(16);
        _txtPaint1.setTextAlign(Paint.Align.LEFT);
        _txtPaint1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        fm1 = _txtPaint1.getFontMetrics();

        _txtPaint2 = new Paint();
        _txtPaint2.setAntiAlias(true);
        _txtPaint2.setColor(0xff000000);
        _txtPaint2.setTextSize(11);
        _txtPaint2.setTextAlign(Paint.Align.LEFT);
        fm2 = _txtPaint2.getFontMetrics();
    }
}
