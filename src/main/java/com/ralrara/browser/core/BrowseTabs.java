/*
 * Shows the browser's open windows as a swipeable gallery with one dot per window. onCreate reads
 * the extras, works out the orientation from the display size and plays a zoom-out of a snapshot
 * of the current window. When that ends, or when DummyWebView's rect callback fires on API level
 * 3, loadView builds the gallery, the dots, the header and the buttons. Tapping the centred item
 * notifies WindowSelector's listener and plays a zoom-in, which finishes the activity.
 * WindowSelector is the shared source of the window list, and isRectAnimation, started and
 * CONFIG_MODE carry state between the animation, the selection handler and the click handler.
 */
package com.ralrara.browser.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.WindowList.WebWindow;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

public class BrowseTabs extends Activity implements OnItemClickListener {

    private Bitmap bm, capturebm;
    private WindowSelector mWindowSelector;
    private TextView mTitleView;
    private TextView mUrlView;
    private ImageView mBackTabBtn;
    private ImageView mNewTabBut;
    private WindowListAdapter mAdapter;
    private LinearLayout linearLayout;
    private TextView spaceView;
    private String newUrl;
    /**
     * MessageFormat pattern in which {0} becomes the window count, so 3 gives "Tabs  (3)".
     */
    private static String TITLE_STR = "Tabs  ({0})";
    private ImageView _tabImg;
    private LinearLayout selectedTab;
    private LinearLayout browse_tablayout;
    private TabGallery gallery;
    /**
     * Index of the tab last removed; once istabDeleted is set, init highlights dots by this index
     * instead of the current one.
     */
    private int DELETE_TAB;
    private boolean istabDeleted;
    private Vector<ImageView> mDotImageView;
    static final String TAG = "BrowseTab";
    private boolean _keepScreenOn;
    PowerManager.WakeLock _screenLock;
    private int heightPixels, widthPixels, titleBarHeight, build_version, ht;
    private LinearLayout ll;
    public boolean isRectAnimation = false;
    private Animation zoom_anim;
    /**
     * CONFIG_MODE is 1 (portrait) or 0 (landscape) after onCreate; after a rotation it holds
     * Configuration.orientation, where landscape is 2, so checks against 0 match only the initial
     * landscape state.
     */
    private int windowselectorSize, CONFIG_MODE;
    private ArrayList<WebWindow> WWindowList;
    private View animateImage;
    public static int orientation;
    DummyWebView img;
    private FileManager _files;
    boolean started, flg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MLog.enable(TAG);
        super.onCreate(savedInstanceState);
        boolean _fullScreen = PreferencesSettings.getInstance().isShowStatusBar();
        // A false isShowStatusBar adds FLAG_FULLSCREEN here, and a true one clears it.
        if (!_fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        _keepScreenOn = getIntent().getBooleanExtra("keepScreenOn", false);
        newUrl = getIntent().getStringExtra("url");
        // Height of the browser's title bar as the caller measured it, defaulting to 0; it sets
        // the crop offset and the top padding for the animation.
        titleBarHeight = getIntent().getIntExtra("getHeight", 0);
        setKeepScreenOn(_keepScreenOn);
        mWindowSelector = WindowSelector.getInstance();

        heightPixels = getResources().getDisplayMetrics().heightPixels;
        widthPixels = getResources().getDisplayMetrics().widthPixels;

        // The SDK level is parsed from the string field, and level 3 takes its own animation path
        // below.
        build_version = Integer.parseInt(Build.VERSION.SDK);
        // For example, on an 800 by 480 portrait display 800 > 480 gives CONFIG_MODE 1.
        if (heightPixels > widthPixels) {
            CONFIG_MODE = 1;
        } else {
            CONFIG_MODE = 0;
        }
        // Only the snapshot animation is shown at first; the gallery and every view used by
        // loadView exist only after loadView runs.
        zoomAnimation(null, true);
    }

    /**
     * Replaces the animation container with the selector layout, and it runs either at the end of
     * the zoom-out or from the rect callback on API level 3. A fresh dot vector is made each time,
     * because init fills it.
     */
    public void loadView() {
        mDotImageView = new Vector<ImageView>();
        setContentView(R.layout.windowselector);
        gallery = (TabGallery) findViewById(R.id.scroller);
        gallery.setSpacing(20);
        gallery.setCallbackDuringFling(true);
        selectedTab = (LinearLayout) findViewById(R.id.Tab_Layout);
        browse_tablayout = (LinearLayout) findViewById(R.id.browse_tab_layout);
        mNewTabBut = (ImageView) findViewById(R.id.new_tab);
        mBackTabBtn = (ImageView) findViewById(R.id.back_tab);
        linearLayout = (LinearLayout) findViewById(R.id.Rel01);
        linearLayout.setVisibility(View.VISIBLE);
        browse_tablayout.setVisibility(View.VISIBLE);
        selectedTab.setVisibility(View.VISIBLE);
        if (CONFIG_MODE == 1) {
            // 40 raw pixels of top padding in portrait, not scaled by density.
            linearLayout.setPadding(0, 40, 0, 0);
        } else {
            linearLayout.setPadding(0, 0, 0, 0);
        }
        // Eight windows is the limit enforced here and in the remove callback, so the new-tab
        // button is hidden at that count.
        if (mWindowSelector.getList().size() == 8) {
            mNewTabBut.setVisibility(View.INVISIBLE);
        }
        mTitleView = (TextView) findViewById(R.id.headerTitle);
        mUrlView = (TextView) findViewById(R.id.headerURL);
        mNewTabBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled after the first click, so further taps in this view add
                // no more windows.
                mNewTabBut.setEnabled(false);
                // The window is opened through WindowListManager, and addNewView then appends a
                // placeholder entry instead of reloading the list from WindowSelector.
                WindowListManager.getInstance().openWindowFromLongPress(newUrl);
                mTitleView.setVisibility(View.INVISIBLE);
                mUrlView.setVisibility(View.INVISIBLE);
                addNewView();
            }
        });

        mNewTabBut.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                // The drawable swaps between pressed and released states, and returning false lets
                // the click listener still receive the tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.new_tab_sel));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.new_tab_unsel));
                }
                return false;
            }
        });

        mBackTabBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBackTabBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.done_sel));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.done_unsel));
                }
                return false;
            }
        });
        gallery.setOnItemClickListener(this);
        gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Counts the child views the gallery currently holds, not the adapter's items.
                int galleryCount = gallery.getChildCount();
                // On the first selection after the view loads, the centred item's close icon is
                // hidden; onItemClick flips started back.
                if (!started) {
                    started = !started;
                    animateImage = gallery.getSelectedView();
                    ImageView img = (ImageView) animateImage.findViewById(R.id.close);
                    img.setVisibility(View.GONE);
                }
                // The header is left as it is when the gallery holds a single child view.
                if (galleryCount != 1) {
                    setPageTitle(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setTitle(MessageFormat.format(TITLE_STR, mWindowSelector.getList().size()));
        mAdapter = new WindowListAdapter(this, mWindowSelector, new WindowSelector.Listener() {
            public void onClick(int index) {
            }

            // Reads the list size fresh from WindowSelector, updates the title and the new-tab
            // button, and clears the dot views because init does not remove them. It then rebuilds
            // with istabDeleted set, which stays true, so every later init colours dots by
            // DELETE_TAB.
            public void remove(int index) {
                DELETE_TAB = index;
                windowselectorSize = mWindowSelector.getList().size();
                setTitle(MessageFormat.format(TITLE_STR, windowselectorSize));
                if (windowselectorSize == 8) {
                    mNewTabBut.setVisibility(View.GONE);
                } else {
                    mNewTabBut.setVisibility(View.VISIBLE);
                }
                selectedTab.removeAllViews();
                if (index == 0) {
                } else if (windowselectorSize == 1) {
                } else if (windowselectorSize >= 2) {
                    int dotIndex = windowselectorSize - 1;
                }
                istabDeleted = true;
                init();
                setPageTitle(mWindowSelector.getCurrentIndex());
                setSelection(mWindowSelector.getCurrentIndex());
            }
        });

        // init must attach the adapter before setSelection can position the gallery.
        init();
        setSelection(mWindowSelector.getCurrentIndex());
        setPageTitle(mWindowSelector.getCurrentIndex());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Stores the framework's orientation constant, where portrait is 1 and landscape is 2.
            CONFIG_MODE = newConfig.orientation;
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                linearLayout.setPadding(0, 40, 0, 0);
            } else {
                linearLayout.setPadding(0, 0, 0, 0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * An index past the end or a window with a null title shows "about:blank" with an empty URL,
     * and an empty list leaves the header unchanged. The dot at the index gets dot_unsel and every
     * other dot gets dot_sel; for example, index 1 of 3 changes dot 1 only.
     */
    private void setPageTitle(int index) {
        final ArrayList<WebWindow> list = mWindowSelector.getList();
        if (list.size() > 0) {
            if (list.size() > index && list.get(index).getTitle() != null) {
                mTitleView.setText(list.get(index).getTitle());
                mUrlView.setText(list.get(index).getUrl());
            } else {
                mTitleView.setText("about:blank");
                mUrlView.setText("");
            }
        }
        final int count = mDotImageView.size();
        for (int i = 0; i < count; i++) {
            ImageView img = mDotImageView.get(i);
            if (index != i) {
                img.setBackgroundResource(R.drawable.dot_sel);
            } else {
                img.setBackgroundResource(R.drawable.dot_unsel);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_keepScreenOn) {
            acquireScreenWakeLock();
        }
    }

    @Override
    protected void onPause() {
        releaseScreenWakeLock();
        super.onPause();
    }

    /**
     * Clears the dot vector and the adapter but not the views in selectedTab, so callers start
     * from an empty layout. Each window adds one dot and one 10dip spacer, which puts two views in
     * selectedTab per window.
     */
    private void init() {
        mDotImageView.clear();
        mAdapter.clear();
        ArrayList<WebWindow> list = mWindowSelector.getList();
        final int listSize = list.size();
        MLog.i(TAG, "window list size: ", listSize);
        for (int i = 0; i < listSize; i++) {
            final WebWindow window = list.get(i);
            mAdapter.add(window);
            _tabImg = new ImageView(this);
            _tabImg.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            if (!istabDeleted) {
                if (mWindowSelector.getCurrentIndex() != i) {
                    _tabImg.setBackgroundResource(R.drawable.dot_sel);
                } else {
                    _tabImg.setBackgroundResource(R.drawable.dot_unsel);
                }
            } else {
                if (DELETE_TAB != i) {
                    _tabImg.setBackgroundResource(R.drawable.dot_sel);
                } else {
                    _tabImg.setBackgroundResource(R.drawable.dot_unsel);
                }
            }
            spaceView = new TextView(this);
            spaceView.setWidth(dip(10));
            spaceView.setText(" ");
            spaceView.setTextSize((float) 12);
            mDotImageView.add(_tabImg);
            selectedTab.addView(_tabImg);
            selectedTab.addView(spaceView);
        }
        gallery.setAdapter(mAdapter);
    }

    /**
     * For example, at density 1.5, dip(10) gives 15 + 0.5 = 15.5, which truncates to 15.
     */
    private int dip(int value) {
        final float scale = getResources().getDisplayMetrics().density;
        // (value * density) + 0.5f
        return (int) (value * scale + 0.5f);
    }

    public void setSelection(int index) {
        gallery.setSelection(index);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flg = true;
    }

    /**
     * Builds a 600 ms accelerating set in which zoom-in grows a thumbnail to full screen and
     * zoom-out shrinks the full view. Scale pivots sit at a fixed 100,100 pixels. On API level 3
     * zoom-out adds no animations, and in portrait it only forces the title height to 55. This
     * method needs ll, which zoomAnimation creates first.
     */
    public Animation createZoomAnimation(View cell, boolean isZoomOut) {
        final AnimationSet anim = new AnimationSet(true);
        if (!isZoomOut) {
            if (CONFIG_MODE == Configuration.ORIENTATION_PORTRAIT) {
                // Scale goes from 0.7 to full width and 0.6 to full height while the view slides
                // in from an offset of 30dip, 85dip.
                anim.addAnimation(new ScaleAnimation(0.7f, 1, 0.6f, 1, 100, 100));
                anim.addAnimation(new TranslateAnimation(dip(30), 0, dip(85), 0));
            } else {
                anim.addAnimation(new ScaleAnimation(0.35f, 1, 0.5f, 1, 100, 100));
                anim.addAnimation(new TranslateAnimation(dip(110), 0, dip(23), 0));
            }
        } else {
            if (CONFIG_MODE == Configuration.ORIENTATION_PORTRAIT) {
                if (build_version == 3) {
                    titleBarHeight = 55;
                    ll.setPadding(0, titleBarHeight, 0, 0);
                } else {
                    ll.setPadding(0, titleBarHeight, 0, 0);
                    anim.addAnimation(new ScaleAnimation(1, 0.6f, 1, 0.7f, 100, 100));
                    anim.addAnimation(new TranslateAnimation(0, dip(30), 0, dip(-10)));
                }
            } else {
                if (build_version == 3) {
                } else {
                    ll.setPadding(0, titleBarHeight, 0, 0);
                    anim.addAnimation(new ScaleAnimation(1, 0.4f, 1, 0.7f, 100, 100));
                    anim.addAnimation(new TranslateAnimation(0, dip(110), 0, dip(-10)));
                }
            }
        }
        anim.setStartOffset(0);
        anim.setDuration(600);
        anim.setInterpolator(new AccelerateInterpolator(1.0f));
        // fillBefore applies the first frame's transform before the animation begins.
        anim.setFillBefore(true);
        return anim;
    }

    private void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            acquireScreenWakeLock();
        } else {
            releaseScreenWakeLock();
        }
    }

    /**
     * Same single-lock rule as before: a lock is created only when none is held, and release
     * clears the field.
     */
    private void acquireScreenWakeLock() {
        if (_screenLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            _screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, BrowseTabs.class.getName());
            _screenLock.acquire();
        }
    }

    private void releaseScreenWakeLock() {
        if (_screenLock != null) {
            _screenLock.release();
            _screenLock = null;
        }
    }

    /**
     * Appends a null placeholder, updates the title from the adapter count and scrolls to the new
     * last item. For example, with 3 windows the adapter holds 4, the title reads "Tabs  (4)" and
     * selection moves to index 3. All existing dots are set to dot_sel and the new dot gets
     * dot_unsel.
     */
    private void addNewView() {
        mAdapter.add(null);
        setTitle(MessageFormat.format(TITLE_STR, mAdapter.getCount()));
        gallery.setSelection(mAdapter.getCount() - 1, true);
        final int count = mDotImageView.size();
        for (int i = 0; i < count; i++) {
            mDotImageView.get(i).setBackgroundResource(R.drawable.dot_sel);
        }
        _tabImg = new ImageView(this);
        _tabImg.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _tabImg.setBackgroundResource(R.drawable.dot_unsel);
        spaceView = new TextView(this);
        spaceView.setWidth(dip(10));
        spaceView.setText(" ");
        spaceView.setTextSize((float) 12);
        mDotImageView.add(_tabImg);
        selectedTab.addView(_tabImg);
        selectedTab.addView(spaceView);
    }

    /**
     * With a null view, builds a DummyWebView: zoom-out uses a snapshot of the current window, and
     * zoom-in uses the gallery's selected window with no bitmap. A non-null view detaches the
     * gallery adapter and shows a plain white view instead.
     */
    public void zoomAnimation(View view, final boolean isZoomOut) {
        WWindowList = mWindowSelector.getList();
        View myView;
        ll = new LinearLayout(this);
        ll.setBackgroundResource(R.drawable.tab_bg);
        ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        if (view == null) {
            if (isZoomOut) {
                final WebWindow window = WWindowList.get(mWindowSelector.getCurrentIndex());
                final WebView webview = window.getWebView();
                bm = getCapturePicture(webview);
                img = new DummyWebView(this, bm, CONFIG_MODE, heightPixels, isZoomOut, titleBarHeight, build_version);
            } else {
                img = new DummyWebView(this, null, CONFIG_MODE, heightPixels, isZoomOut, titleBarHeight, build_version);
            }
            if (isZoomOut) {
                img.setWindow(WWindowList.get(mWindowSelector.getCurrentIndex()));
                if (build_version == 3) { // Check For Animation done
                    // Matches both values onCreate can set, 1 for portrait and 0 for landscape.
                    if ((CONFIG_MODE == Configuration.ORIENTATION_PORTRAIT) || (CONFIG_MODE == 0)) {
                        if (!isRectAnimation) {
                            img.onRectEndListener(new DummyWebView.RectInterfaceListener() {
                                @Override
                                public void onRectEndlistener() {
                                    isRectAnimation = true;
                                    if (isRectAnimation) {
                                        loadView();
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                // The selected item can be the null placeholder that addNewView appended.
                img.setWindow((WebWindow) mAdapter.getItem(gallery.getSelectedItemPosition()));
            }
            myView = img;
        } else {
            gallery.setAdapter(null);
            myView = new ImageView(this);
            myView.setBackgroundColor(Color.WHITE);
        }
        myView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        zoom_anim = createZoomAnimation(myView, isZoomOut);
        // On API level 3 the animation starts only once isRectAnimation is true; before that, the
        // rect callback drives loadView.
        if (build_version != 3 ? true : isRectAnimation) {
            myView.setBackgroundColor(Color.WHITE);
            myView.startAnimation(zoom_anim);
        }
        ll.addView(myView);
        zoom_anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // onItemClick acts only after this flag is set, so taps are ignored until an
                // animation has started or the rect callback has fired.
                isRectAnimation = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ending a zoom-out opens the selector, and ending a zoom-in closes the activity
                // and returns to the browser.
                if (isZoomOut) {
                    loadView();
                } else {
                    finish();
                }
            }
        });
        setContentView(ll);
    }

    public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
        // Only a tap on the already centred item acts; a tap on any other item just brings it to
        // the centre.
        if (isRectAnimation && (gallery.getSelectedItemPosition() == index)) {
            if (mWindowSelector.getListener() != null) {
                mWindowSelector.getListener().onClick(index);
                started = !started;
                View myView = parent.getSelectedView();
                zoomAnimation(null, false);
                // Removing the click listener stops a second tap from playing the zoom-in again,
                // and the flag is cleared whether or not a listener was registered.
                gallery.setOnItemClickListener(null);
            }
            isRectAnimation = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opened in onStart is closed in onStop.
        FlurryHelper.startSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        FlurryHelper.endSession(this);
        super.onStop();
    }

    private Bitmap getCapturePicture(WebView wv) {
        try {
            // Draws the page into a screen-sized RGB_565 bitmap filled with white, clipping
            // anything past the screen size. If the capture returns null, the field keeps any
            // bitmap from an earlier call.
            Picture thumbnail1 = wv.capturePicture();
            if (thumbnail1 != null) {
                capturebm = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.RGB_565);
                capturebm.eraseColor(Color.WHITE);
                final Canvas canvas = new Canvas(capturebm);
                thumbnail1.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (capturebm != null && CONFIG_MODE == Configuration.ORIENTATION_PORTRAIT) {
            // Drops the title bar and 24 more rows. For example, height 800 with a title of 50
            // keeps 726 rows starting at row 50. This needs titleBarHeight below heightPixels -
            // 24, or createBitmap throws outside the try; after a rotation leaves CONFIG_MODE at
            // 2, no crop is made.
            ht = heightPixels - titleBarHeight - 24;
            capturebm = Bitmap.createBitmap(capturebm, 0, titleBarHeight, widthPixels, ht);
        } else if (capturebm != null && CONFIG_MODE == 0) {
            ht = heightPixels - titleBarHeight - 24;
            capturebm = Bitmap.createBitmap(capturebm, 0, titleBarHeight, widthPixels, ht);
        }
        return capturebm;
    }
}
