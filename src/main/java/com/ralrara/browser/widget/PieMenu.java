/*
 * Pie menu view driven by onTouch: ACTION_DOWN records the touch point as the centre and posts
 * MSG_TIMEOUT after the system long-press timeout. If the finger has not moved past touchSlop by
 * then, the MenuBuilder is asked for the menu, and show adds this view to the parent stored by
 * enableMenu and lays it out. layout and configurePie choose a start angle, a direction and an
 * angular range of at most π from how close the centre is to the view edges. Once the menu is
 * visible, moves select a slice by angle and by distance from the centre, and release fires the
 * centre handler or the selected slice's listener, then removes the view. msgHandler also re-fires
 * touch-enabled slices at intervals while they stay selected.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pie menu that opens around the point of a long press. Each slice has
 * either a text label or an image, and a {@link View.OnClickListener} that
 * is invoked when the slice is selected.
 * <p>
 * The pie menu is added as a view to its parent while it is shown and
 * receives user input through {@link View.OnTouchListener}.
 */
public class PieMenu extends View implements View.OnTouchListener {
    /**
     * Called from requestBuildMenu when the long-press timer fires and the touch is still
     * interested; within this class, show is the method that actually adds the view to the parent.
     */
    public interface MenuBuilder {
        public void onRequestPieMenu(PieMenu menu);
    }

    // angles in radians
    static final float PI = 3.1415927f;
    /**
     * Float constants for π/2, π/4 and 2π. All pie angles are measured clockwise from straight up.
     */
    static final float PI2 = 1.5707964f;
    static final float PI4 = 0.7853982f;
    static final float TWOPI = 6.2831855f;

    /**
     * Inner and outer ring radii in pixels. A touch selects a slice only when its distance from
     * the centre is strictly between these two values.
     */
    static final int RADIUS_START = 40;
    static final int RADIUS_END = 120;

    static final String TAG = PieMenu.class.getName();
    float _angleInset;
    Paint _bgPaint;
    View.OnClickListener _centerHandler;
    float _direction;
    float _endRadius;
    int _height;
    float _itemAngle;
    float _labelMaxWidth;
    Paint _labelPaint;
    MenuBuilder _menuBuilder;
    ViewGroup _parent;
    float _range;
    Paint _selBgPaint;
    Paint _selLabelPaint;
    Paint _imagePaint;
    float _startAngle;
    float _startLabelRadius;
    float _startRadius;
    int _width;

    /**
     * Is this pie menu being requested by the user. This value is set when the
     * user touches down and dispatches a timed message to fire up the pie menu.
     * If before the timeout the interested value is reset to false, then the
     * pie menu is not created.
     */
    boolean interested;
    int posX;
    int posY;
    long startTime;
    static final int MSG_TIMEOUT = 101;
    static final int MSG_REPEAT = 102;
    /**
     * System gesture thresholds, read once when the class is loaded.
     */
    static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    static final int tapTimeout = ViewConfiguration.getTapTimeout();
    static final int touchSlop = ViewConfiguration.getTouchSlop();
    static final int repeatDelay = 800;
    /**
     * MSG_TIMEOUT builds the menu only if the touch is still interested. MSG_REPEAT fires the
     * selected slice's listener and re-posts itself every repeatDelay ms, but only for a
     * touch-enabled slice that has a listener. Once the selection becomes -1, the chain ends at
     * its next run.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIMEOUT) {
                if (isInterested()) {
                    requestBuildMenu();
                }
            } else if (msg.what == MSG_REPEAT) {
                int ix = getSelected();
                if (ix != -1) {
                    Item it = _items.get(ix);
                    if (it.touchEnabled && it.clickHandler != null) {
                        it.clickHandler.onClick(PieMenu.this);
                        sendMessageDelayed(obtainMessage(MSG_REPEAT), repeatDelay);
                    }
                }
            }
        }
    };

    Context _ctx;

    /**
     * Data for pie slices.
     */
    class Item {
        Bitmap image;
        String label;
        View.OnClickListener clickHandler;
        // when set, the click repeats while the slice stays selected
        // instead of firing on release
        boolean touchEnabled = false;

        public Item(String labelText, View.OnClickListener handler) {
            label = labelText;
            clickHandler = handler;
        }

        public Item(Bitmap img, View.OnClickListener handler) {
            image = img;
            clickHandler = handler;
        }

        public Item(Bitmap img, View.OnClickListener handler, boolean touch) {
            image = img;
            clickHandler = handler;
            touchEnabled = touch;
        }
    }

    ArrayList<Item> _items;
    int _centerX;
    int _centerY;
    /**
     * Index of the highlighted slice, or -1 when no slice is highlighted.
     */
    int selected;

    public PieMenu(Context context) {
        super(context);
        _ctx = context;
        _items = new ArrayList();
        createPaints();
        setEnabled(true);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Placeholder centre, used until the first ACTION_DOWN sets the real touch point.
        _centerX = 160;
        _centerY = 240;
        selected = -1;
        setClickable(false);
    }

    public void setMenuBuilder(MenuBuilder mb) {
        _menuBuilder = mb;
    }

    public void setLeftHanded(boolean leftHanded) {
        _leftHanded = leftHanded;
    }

    public void setCenterHandler(View.OnClickListener listener) {
        _centerHandler = listener;
    }

    public void addItem(String label, View.OnClickListener listener) {
        Item it = new Item(label, listener);
        _items.add(it);
    }

    /**
     * The bitmap is decoded once, when the item is added, not on each draw.
     */
    public void addItem(int resid, View.OnClickListener listener) {
        Resources res = _ctx.getResources();
        Bitmap bm = BitmapFactory.decodeResource(res, resid);
        Item it = new Item(bm, listener);
        _items.add(it);
    }

    /**
     * @param resid The icon
     * @param listener The action
     * @param touch Repeat the action while the item stays selected?
     */
    public void addItem(int resid, View.OnClickListener listener, boolean touch) {
        Resources res = _ctx.getResources();
        Bitmap bm = BitmapFactory.decodeResource(res, resid);
        Item it = new Item(bm, listener, touch);
        _items.add(it);
    }

    public void clearItems() {
        _items.clear();
    }

    /**
     * show, hide and onTouch all use _parent, so this must be called before the menu receives
     * touches.
     */
    public void enableMenu(ViewGroup parent) {
        _parent = parent;
    }

    /**
     * Slice angle is the range divided by the item count; for example, a range of π over 4 items
     * gives π/4 per slice. With no items, the float division yields infinity, and getItemIndex
     * then returns -1. configurePie reads the _width and _height recorded by the latest onLayout.
     */
    private void layout() {
        requestLayout();
        _endRadius = RADIUS_END;
        int n = _items.size();
        selected = -1;
        configurePie();
        _itemAngle = _range / n;
        _startRadius = RADIUS_START;
        // Inset is in degrees. drawItem trims it from both edges of every slice, leaving a
        // 1-degree gap between neighbours.
        _angleInset = 0.5f;

        float maxW = 0;
        for (Item it : _items) {
            if (it.label != null) {
                float w = _labelPaint.measureText(it.label);
                if (w > maxW)
                    maxW = w;
            } else {
                int w = Math.max(it.image.getWidth(), it.image.getHeight());
                if (w > maxW)
                    maxW = w;
            }
        }
        _labelMaxWidth = maxW;
        // Items are centred on this radius. For example, a widest item of 40 px gives 120 - 20 - 5
        // = 95.
        _startLabelRadius = _endRadius - maxW / 2 - 5;
    }

    boolean _visible = false;
    boolean _leftHanded = false;

    /**
     * leftA and rightA are half-angles of the ring that still fit beside a near edge, and topA and
     * botA do the same vertically. Left-handed mode narrows the left edge margin to 0.7R, while
     * right-handed mode narrows the right edge margin. For example, a centre 60 px from the left
     * edge gives leftA = asin(0.5) = π/6, dir = 1, sangle = 11π/6 and eangle = 7π/6; that span is
     * 4π/3 going clockwise, so it is clamped to π. Away from every edge, right-handed mode uses
     * π/4 to 5π/4 going anticlockwise, which is exactly π.
     */
    private void configurePie() {
        float radius = RADIUS_END;
        float leftMax = _leftHanded ? radius * 0.7f : radius;
        float rightMax = _leftHanded ? radius : radius * 0.7f;
        float botMax = radius * 0.7f;
        int w = _width;
        int h = _height;
        float leftA;
        float rightA;
        if (_centerX < leftMax) {
            leftA = (float) Math.asin(_centerX / radius);
            rightA = PI2;
        } else if (_centerX > w - rightMax) {
            leftA = PI2;
            rightA = (float) Math.asin((w - _centerX) / radius);
        } else {
            leftA = PI2;
            rightA = PI2;
        }

        float topA;
        float botA;
        if (_centerY < radius) {
            // For example, a centre 60 px from the top gives acos(0.5) = π/3, so the pie starts
            // where the ring meets the top edge.
            topA = (float) Math.acos(_centerY / radius);
            botA = 0;
        } else if (_centerY > h - botMax) {
            topA = 0;
            botA = (float) Math.acos((h - _centerY) / radius);
        } else {
            topA = 0;
            botA = 0;
        }

        int dir;
        float sangle;
        float eangle;
        if (leftA < PI2) {
            dir = 1;
            sangle = topA > 0 ? topA : TWOPI - leftA;
            eangle = botA > 0 ? (PI - botA) : (PI + leftA);
        } else if (rightA < PI2) {
            dir = -1;
            sangle = topA > 0 ? TWOPI - topA : rightA;
            eangle = botA > 0 ? (PI + botA) : (PI - rightA);
        } else {
            dir = _leftHanded ? 1 : -1;
            if (topA > 0) {
                sangle = _leftHanded ? topA : (TWOPI - topA);
                if (botA > 0)
                    eangle = _leftHanded ? (PI - botA) : (PI + botA);
                else
                    eangle = _leftHanded ? sangle + PI : sangle - PI;
            } else if (botA > 0) {
                eangle = _leftHanded ? PI - botA : PI + botA;
                sangle = _leftHanded ? eangle + PI : eangle - PI;
            } else {
                sangle = _leftHanded ? 7 * PI4 : PI4;
                eangle = _leftHanded ? 3 * PI4 : 5 * PI4;
            }
        }
        // A direction of 1 lays out slices clockwise from _startAngle, and -1 lays them out
        // anticlockwise. The range is the sweep from sangle to eangle in that direction, wrapping
        // through 2π when needed.
        _startAngle = sangle;
        _direction = dir;
        // limit range to at most 180 degrees
        if (dir > 0) {
            if (eangle < sangle) {
                _range = TWOPI - (sangle - eangle);
            } else {
                _range = eangle - sangle;
            }
        } else {
            if (eangle < sangle) {
                _range = sangle - eangle;
            } else {
                _range = TWOPI - (eangle - sangle);
            }
        }
        _range = Math.min(_range, PI);

    }

    private float convertAngle(float rad) {
        return 180 * rad / PI;
    }

    /**
     * @return true if pie menu is up and running
     */
    public boolean isOpen() {
        return _visible;
    }

    /**
     * The _visible guard keeps repeated calls from adding the view to the parent twice. layout
     * resets the selection and recomputes the geometry for the current centre.
     */
    public void show() {
        if (!_visible) {
            _parent.addView(this);
            layout();
            selected = -1;
            _visible = true;
        }
    }

    public void requestBuildMenu() {
        if (_menuBuilder != null) {
            _menuBuilder.onRequestPieMenu(this);
        }
    }

    /**
     * Detaches without checking _visible; ACTION_CANCEL calls this even when the menu never
     * opened.
     */
    public void hide() {
        _parent.removeView(this);
        _visible = false;
    }

    double dist = 0;

    /**
     * interested and selected are read and written through these accessors, which lock on this
     * view, from both onTouch and msgHandler.
     */
    synchronized private void setInterested(boolean value) {
        interested = value;
    }

    synchronized private boolean isInterested() {
        return interested;
    }

    synchronized private int getSelected() {
        return selected;
    }

    synchronized private void setSelected(int index) {
        selected = index;
    }

    @Override
    public boolean onTouch(View client, MotionEvent evt) {
        boolean res = false;
        int[] pos = new int[2];
        // Raw screen coordinates minus the parent's screen position give parent-relative points,
        // in the same frame as _centerX and _centerY. For example, with the parent at (0, 75), a
        // raw touch at (100, 300) becomes (100, 225).
        _parent.getLocationOnScreen(pos);
        // Cancel clears the pending timer, interest and selection, and removes the menu.
        if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
            setInterested(false);
            msgHandler.removeMessages(MSG_TIMEOUT);
            setSelected(-1);
            setInterested(false);
            hide();
        } else if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            startTime = evt.getEventTime();
            _centerX = (int) evt.getRawX() - pos[0];
            _centerY = (int) evt.getRawY() - pos[1];
            setInterested(true);
            // start timer
            msgHandler.sendMessageDelayed(msgHandler.obtainMessage(MSG_TIMEOUT), longPressTimeout);
        } else {
            // acos(-dy/dist) gives 0 straight up and π straight down, and mirroring when dx < 0
            // makes the angle grow clockwise through 2π. For example, (50, 0) gives π/2 and (-50,
            // 0) gives 3π/2.
            float dx = evt.getRawX() - pos[0] - _centerX;
            float dy = evt.getRawY() - pos[1] - _centerY;
            dist = Math.sqrt(dx * dx + dy * dy);
            // calculate angle - 0 is reached in straight north
            double angle = Math.acos(-dy / dist);
            if (dx < 0)
                angle = 2 * Math.PI - angle;
            // Converts the angle to an offset from _startAngle along _direction, so that 0 is the
            // leading edge of slice 0. For example, with direction -1 and start π/4, a touch due
            // north gives 2π + π/4, which wraps to π/4: the start of slice 1 when four slices
            // share a range of π.
            if (_direction < 0) {
                angle = 2 * Math.PI - angle + _startAngle;
                if (angle > 2 * Math.PI)
                    angle -= 2 * Math.PI;
            } else {
                angle -= _startAngle;
                if (angle < 0)
                    angle += 2 * Math.PI;
            }
            if (_visible) {
                if (evt.getAction() == MotionEvent.ACTION_MOVE) {
                    int ix = getItemIndex(angle);
                    selectSlice(ix);
                    res = true;
                } else if (evt.getAction() == MotionEvent.ACTION_UP) {
                    // A release within touchSlop of the centre runs the centre handler instead of
                    // any slice. The menu is hidden and pending repeats are removed first.
                    if (dist < touchSlop && _centerHandler != null) {
                        hide();
                        msgHandler.removeMessages(MSG_REPEAT);
                        res = true;
                        _centerHandler.onClick(this);
                        setInterested(false);
                        setSelected(-1);
                    } else {
                        hide();
                        msgHandler.removeMessages(MSG_REPEAT);
                        if (getSelected() >= 0) {
                            Item it = _items.get(selected);
                            // Touch-enabled slices already fired through MSG_REPEAT while
                            // selected, so release fires only ordinary slices.
                            if (!it.touchEnabled && it.clickHandler != null) {
                                it.clickHandler.onClick(this);
                            }
                        }
                        setInterested(false);
                        setSelected(-1);
                        res = true;
                    }
                }
            } else {
                // Before the menu opens, moving beyond touchSlop drops interest and cancels the
                // timer, so a drag never opens the pie. A release also cancels it.
                setInterested(isInterested() && dist < touchSlop);
                if (!isInterested()) {
                    msgHandler.removeMessages(MSG_TIMEOUT);
                } else if (evt.getAction() == MotionEvent.ACTION_UP) {
                    setInterested(false);
                    msgHandler.removeMessages(MSG_TIMEOUT);
                }
            }
        }
        return res;
    }

    /**
     * Selection applies only inside the ring. Each change of slice restarts MSG_REPEAT
     * immediately, and leaving the ring clears the selection, which ends the repeat chain at its
     * next run.
     */
    private void selectSlice(int ix) {
        if (dist > _startRadius && dist < _endRadius) {
            if (ix != selected) {
                setSelected(ix);
                msgHandler.removeMessages(MSG_REPEAT);
                msgHandler.sendEmptyMessage(MSG_REPEAT); // no delay on first
                invalidate();
            }
        } else {
            if (-1 != selected) {
                setSelected(-1);
                invalidate();
            }
        }
    }

    /**
     * Floor of offset divided by slice angle. For example, with a range of π and 4 items, an
     * offset of 3.5 rad gives 4, which is at least the item count, so it returns -1 for the
     * uncovered part of the circle.
     */
    private int getItemIndex(double angle) {
        int res = (int) (angle / _itemAngle);
        if (res >= _items.size()) {
            res = -1;
        }
        return res;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        posX = pos[0];
        posY = pos[1];
        // Every slice is drawn, and the selected one gets the highlight paints.
        for (int i = 0; i < _items.size(); ++i) {
            drawItem(canvas, i);
        }
    }

    private void drawItem(Canvas canvas, int ix) {
        Item item = _items.get(ix);
        // angle is the slice's middle, where its label or image goes; langle is its leading edge.
        float angle = _startAngle + _direction * ((float) ix + 0.5f) * _itemAngle;
        float langle = _startAngle + _direction * ix * _itemAngle;
        Path fillPath = new Path();

        // -90 makes angle 0 start at the top of the screen
        float sangle = (float) (180 * langle / Math.PI) - 90;
        float sweep = (float) (_itemAngle * 180 / Math.PI);
        // Outer arc from the inset leading edge forward by the slice sweep less both insets, then
        // arcTo the inner arc going back. Together they form one ring segment.
        fillPath.addArc(new RectF(
                _centerX - _endRadius, _centerY - _endRadius,
                _centerX + _endRadius, _centerY + _endRadius),
                sangle + _direction * _angleInset, _direction * (sweep - 2 * _angleInset));
        fillPath.arcTo(new RectF(
                _centerX - _startRadius, _centerY - _startRadius,
                _centerX + _startRadius, _centerY + _startRadius),
                sangle + _direction * sweep - _direction * _angleInset, -_direction * (sweep - 2 * _angleInset));
        canvas.drawPath(fillPath, ix == selected ? _selBgPaint : _bgPaint);
        if (item.label != null) {
            float w = _labelPaint.measureText(item.label);
            // sin gives x and -cos gives y because angle 0 points up and grows clockwise.
            // Subtracting half the ascent roughly centres the text vertically on this point.
            float x1 = _centerX + _startLabelRadius * (float) Math.sin(angle);
            float y1 = _centerY - _startLabelRadius * (float) Math.cos(angle);
            canvas.drawText(item.label,
                    x1 - w / 2, y1 - _labelPaint.ascent() / 2,
                    ix == selected ? _selLabelPaint : _labelPaint);
        } else {
            int w = item.image.getWidth();
            int h = item.image.getHeight();
            float x1 = _centerX + _startLabelRadius * (float) Math.sin(angle);
            float y1 = _centerY - _startLabelRadius * (float) Math.cos(angle);
            canvas.drawBitmap(item.image, x1 - w / 2, y1 - h / 2, _imagePaint);
        }
    }

    private void createPaints() {
        // Both slice backgrounds share alpha 0xa0. The selected slice's label switches to bold
        // black so it stays readable on the highlight fill.
        int bgtrans = 0xa0;
        _bgPaint = new Paint();
        _bgPaint.setARGB(bgtrans, 0x40, 0x40, 0x40);
        _bgPaint.setStyle(Paint.Style.FILL);
        _bgPaint.setAntiAlias(true);
        _selBgPaint = new Paint();
        _selBgPaint.setARGB(bgtrans, 0xff, 0xb7, 0x3d);
        _selBgPaint.setStyle(Paint.Style.FILL);
        _selBgPaint.setAntiAlias(true);
        _labelPaint = new Paint();
        _labelPaint.setTextSize(12);
        _labelPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        _labelPaint.setStyle(Paint.Style.FILL);
        _labelPaint.setAntiAlias(true);
        _selLabelPaint = new Paint();
        _selLabelPaint.setTextSize(12);
        _selLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        _selLabelPaint.setARGB(0xff, 0x0, 0x0, 0x0);
        _selLabelPaint.setStyle(Paint.Style.FILL);
        _selLabelPaint.setAntiAlias(true);
        _imagePaint = new Paint();
        _imagePaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMS, int heightMS) {
        int wSize = MeasureSpec.getSize(widthMS);
        int hSize = MeasureSpec.getSize(heightMS);
        // A zero size in the measure spec falls back to the parent's current size, so the menu
        // covers the whole parent.
        int width = (wSize != 0) ? wSize : ((View) getParent()).getWidth();
        int height = (hSize != 0) ? hSize : ((View) getParent()).getHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Records the laid-out size that configurePie uses to detect nearby edges.
        _width = r - l;
        _height = b - t;
    }

    @Override
    public ArrayList<View> getTouchables() {
        ArrayList<View> res = new ArrayList<View>(1);
        res.add(this);
        return res;
    }
}
