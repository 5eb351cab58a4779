/*
 * Runs an in-page search bar over the current WebView, with a text field, previous, next and close
 * buttons, and an "n/total" count. show must run first, because it attaches this object as the
 * field's text listener. Each edit then calls findAll and resets to the first match, and the
 * previous and next buttons step through matches with findNext while adjusting _pos. updateStatus
 * redraws the count and enables each arrow only where it can move. The Handler defers two jobs:
 * showing the soft keyboard after focus, and re-entering the text after a configuration change.
 */
package com.ralrara.browser.core;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.MLog;

public class Find implements TextWatcher {

    ViewGroup _mv;
    EditText _what;
    ImageButton _prev, _next, _close;
    TextView _count;

    /**
     * _pos is the 1-based index of the current match, 0 when there are none; _total is the count
     * returned by findAll.
     */
    int _pos;
    int _total;
    Main _main;
    View _mView;
    Handler mHandler;
    final static String TAG = Find.class.getName();
    
    static final int MSG_FIND = 101;
    static final int MSG_IMM = 102;
    
    public Find(Main ctx) {
        _main = ctx;
        init();
        
        // new Handler() binds to the Looper of the thread constructing Find, so messages run on
        // that thread.
        mHandler = new Handler(){
            @Override
            public void handleMessage(final Message msg){
                if (msg.what == MSG_IMM){
                    boolean res = _main.getInputMM().showSoftInput(_what, InputMethodManager.SHOW_FORCED);
                    MLog.i(TAG, "show im: ", res);
                }
                // Setting the text fires onTextChanged, which reruns the search.
                if (msg.what == MSG_FIND){
                    String t = (String)msg.obj;
                    _what.setText(t);
                }
            }      
        };
    }

    
    public void show() {
        _main.showFind(_mView);
        _what.addTextChangedListener(this);
        _what.requestFocus();
    }

    public void dismiss() {
        _main.hideSoftKB(_mView);
        _main.getCurrentWebView().clearMatches();
        _main.hideFind(_mView);
    }

    /**
     * Clearing fires onTextChanged with empty text, which clears matches; the posted message then
     * restores the text and searches again.
     */
    public void onConfigurationChanged() {
        String st = _what.getText().toString();
        _what.getText().clear();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FIND, st));
    }

    /**
     * For example, total 3 and pos 1 shows "1/3" with previous disabled and next enabled; pos 3
     * disables next, and total 0 disables both.
     */
    private void updateStatus() {
        _count.setText(_pos + "/" + _total);
        if (_total != 0 && _pos != 1) {
            _prev.setEnabled(true);
            _prev.setFocusable(true);
        } else {
            _prev.setEnabled(false);
            _prev.setFocusable(false);
        }
        if (_total != 0 && _pos != _total) {
            _next.setEnabled(true);
            _next.setFocusable(true);
        } else {
            _next.setEnabled(false);
            _next.setFocusable(false);
        }
    }

    private void init() {
        MLog.enable(TAG);
        MLog.i(TAG, "init");
        _mView = _main.getLayoutInflater().inflate(R.layout.find_dialog, null);
        _what = (EditText) _mView.findViewById(R.id.find_what);
        _prev = (ImageButton) _mView.findViewById(R.id.find_prev);
        _next = (ImageButton) _mView.findViewById(R.id.find_next);
        _close = (ImageButton) _mView.findViewById(R.id.find_close);
        _count = (TextView) _mView.findViewById(R.id.find_count);
        _pos = 0;
        _total = 0;
        _close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        _prev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Because updateStatus disables the arrows at each end, _pos stays within
                // 1.._total.
                _main.getCurrentWebView().findNext(false);
                _pos--;
                updateStatus();
                _main.hideSoftKB(_mView);
            }
        });

        _next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _main.getCurrentWebView().findNext(true);
                _pos++;
                updateStatus();
                _main.hideSoftKB(_mView);
            }
        });
        
        _what.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    // Each time the field gains focus, the soft keyboard is forced 200 ms later
                    // through MSG_IMM.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_IMM), 200);
                }    
            }});
    }

    /**
     * Required by TextWatcher; the search runs in onTextChanged, so the two callbacks below have
     * nothing to do.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,int count) {
        WebView wv = _main.getCurrentWebView();
        // Text of one character or none clears all matches and resets both counters to 0.
        if (s.length() >= 2) { // don't search less than 2 chars
            _total = wv.findAll(_what.getText().toString());
            if (_total > 0){
                // Called only when there is at least one match.
                wakeWebView(wv);
            }
            // A new search always starts at the first match, or at 0 when nothing matched.
            _pos = (_total != 0) ? 1 : 0;
        } else { // clear everything if less than 2 chars...
            wv.clearMatches();
            _total = 0;
            _pos = 0;
        }
        updateStatus();
        // Focus returns to the field after each search so typing can continue.
        _what.requestFocus();
    }
    
    /**
     * Sends a synthetic press at (0,0), then cancels it with a second event, dispatched straight
     * to the WebView with zero timestamps.
     */
    private void wakeWebView(WebView v){
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }
}
