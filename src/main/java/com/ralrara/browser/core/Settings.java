/*
 * Shows browser preferences as a full-screen dialog whose list rows are drawn from an in-memory
 * list of entries: section headings, on/off flags, multiple choices, action buttons and read-only
 * info. The constructor builds that list from the current field values, then load() reads stored
 * name/value rows from the settings content provider. Each loaded value is passed through its
 * entry's handler, which updates this object's fields or calls into Main. A control in a row
 * updates its entry and runs the same handler. On dismiss, every registered Observer copies the
 * fields into its WebSettings, Main is told to refresh its user agent, and save() writes flag and
 * choice values back, keyed by label.
 */
package com.ralrara.browser.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Vector;

// handle all preferences
public class Settings extends Dialog {

    static final String TAG = Settings.class.getName();

    static final String FILE = "prefs.dat";
    static final String LOAD_IMAGES = "Load Images";

    static final String SET_CACHE = "Clear Cache";
    static final String SET_AGNET = "User Agent";
    static final String SET_IMAGES = "Load Images";

    static final int TYPE_FLAG = 1;
    static final int TYPE_MULTI = 2;

    /**
     * Callback that each entry runs after its value changes. It is a non-static inner class, so
     * handler bodies can read and write this dialog's fields directly.
     */
    abstract class Handler {
        abstract void handle();
    }

    /**
     * Parallel with UASTRINGS: the name at index i selects the string at index i, so both arrays
     * must keep the same length and order. For example, "iPhone" at index 2 picks the third
     * string.
     */
    static final String[] UAGENTS = {"Android", "Desktop", "iPhone"};
    static final String[] UASTRINGS = {
            "Mozilla/5.0 (Linux; U; Android 2.0.1; en-us; Droid Build/ESD56) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17",
            "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_7; en-us) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Safari/530.17 Ralrara/2.0",
            "Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16"
    };
    /**
     * The Cache Mode handler stores the chosen index, and Observer.update passes it unchanged to
     * WebSettings.setCacheMode. The order must therefore follow WebSettings' numbering: 0 normal,
     * 1 cache else network, 2 no cache, 3 cache only.
     */
    static final String[] CACHE_MODE = {"Normal", "Cache Over Network", "No Cache", "Cache Only"};
    static final String[] ALG_NAMES = {"Normal", "Single Column", "Narrow Column"};
    /**
     * Holds enum names, index for index with ALG_NAMES, so the layout handler can turn the
     * selected value back into a LayoutAlgorithm with valueOf.
     */
    static final String[] ALG_VALUES = {
            LayoutAlgorithm.NORMAL.name(), LayoutAlgorithm.SINGLE_COLUMN.name(),
            LayoutAlgorithm.NARROW_COLUMNS.name()
    };

    /**
     * Used as both the labels and the values of the start page choice, so the value stored and
     * handed to Main is the label text itself.
     */
    static final String[] startPageModes = {"Blank Page", "Ralrara Default", "Custom Page", "Smart grid"};

    // values to configure a WebSettings with
    int initialScale = 100;
    boolean multiWindows = true;
    boolean useWideView = true;
    boolean loadImages = true;
    boolean allowJavascript = true;
    boolean jsWindows = false;
    String userAgentString = UASTRINGS[1];
    /**
     * Kept apart from userAgentString: it changes only through setServerUA, and this class neither
     * pushes it into WebSettings nor saves it.
     */
    String serverUAString = userAgentString;
    /**
     * Index into CACHE_MODE; buildSettings shows -1 as the first entry.
     */
    int cacheMode = 0;  // LOAD_NORMAL
    LayoutAlgorithm layoutAlgorithm = LayoutAlgorithm.NARROW_COLUMNS;
    boolean saveFormData = false;
    boolean savePasswords = false;
    boolean allowCookies = true;

    /**
     * Unlike the WebSettings values above, these underscore fields are read through getters and
     * are never applied by Observer.update.
     */
    boolean _fullScreen = false;
    boolean _clearCache = false;
    boolean _keepScreenOn = true;
    boolean _extEnabled = true;

    /**
     * Changed only through setHomePage; it has no row in the dialog and save() does not store it.
     */
    String homePage = "http://www.google.com";
    Main _main;
    ArrayList<SettingValue> _settings;
    ArrayAdapter<SettingValue> _adapter;
    SettingsObservable _observable;
    View _view;
    ListView _list;
    /**
     * Set by the constructor, so getInstance returns null until the first Settings is built, and
     * the most recently built one after that.
     */
    static Settings instance;

    public Settings(Main ctx) {
        super(ctx, R.style.SettingsDialogTheme);
        _main = ctx;
        MLog.enable(TAG);
        Window win = getWindow();
        win.setGravity(Gravity.FILL);
        win.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // Window features must be requested before setContentView, or Android throws, so the title
        // is removed before the layout is attached below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        instance = this;
        _observable = new SettingsObservable();
        // The entry list must exist before load(), which looks up each stored row by label and
        // runs that entry's handler.
        buildSettings();
        load();
        _view = _main.getLayoutInflater().inflate(R.layout.settings, null);
        _list = (ListView) _view.findViewById(R.id.settings);
        // The adapter is attached only here. Lists rebuilt later by show() still appear through
        // it, because its getView reads the current _settings field.
        _list.setAdapter(_adapter);
        setContentView(_view);
    }

    public static Settings getInstance() {
        return instance;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String url) {
        if (url != null) {
            homePage = url;
        }
    }

    public String getServerUA() {
        return serverUAString;
    }

    /**
     * The index must lie in 0..2, the range of UASTRINGS.
     */
    public void setServerUA(int index) {
        serverUAString = UASTRINGS[index];
    }

    /**
     * Compares the name case-insensitively against UAGENTS and falls back to index 0 when nothing
     * matches. For example, "desktop" picks the Desktop string and "Opera" picks the Android one.
     */
    public void setServerUA(String uaString) {
        int index = 0;
        for (int i = 0; i < UAGENTS.length; i++) {
            if (uaString.equalsIgnoreCase(UAGENTS[i])) {
                index = i;
                break;
            }
        }
        serverUAString = UASTRINGS[index];
    }

    public int getInitialScale() {
        return initialScale;
    }

    @Override
    public void show() {
        MLog.i(TAG, "show");
        // Each time the dialog opens, it reapplies the fullscreen flag and rebuilds the rows from
        // the current fields, so values changed elsewhere, such as through setExtEnabled, appear.
        if (_fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        buildSettings();
        super.show();
    }

    @Override
    public void dismiss() {
        MLog.i(TAG, "dismiss");
        super.dismiss();
        // Pushes the fields into every registered WebSettings first and then persists the entries.
        // Both steps run on every dismiss, whether or not anything changed.
        _observable.notifyObservers();
        save();
    }

    // hides keyboard
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) _main.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the token of this dialog's content view, so _view must be attached to a window for
        // the keyboard to be hidden.
        imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
    }

    private void buildSettings() {
        // Builds the list from scratch on every call. Each entry takes its initial value from a
        // field, or from Main or CookieManager, and gets a handler that writes user changes back.
        // The order of adds is the on-screen order, and plain SettingValue entries act as section
        // headings.
        _settings = new ArrayList<SettingValue>();
        // augmentation settings
        SettingValue augmentTitle = new SettingValue("Augmentation Settings");
        _settings.add(augmentTitle);
        final Flag augmentFlag = new Flag("Augmentations", "Augmentations", _extEnabled);
        augmentFlag.setHandler(new Handler() {

            @Override
            void handle() {
                // Updates both this dialog's copy and Main's, so the two stay in step.
                setExtEnabled(augmentFlag.state);
                _main.setExtEnabled(augmentFlag.state);
            }

        });
        _settings.add(augmentFlag);

        // screen
        SettingValue deviceTitle = new SettingValue("Device Settings");
        _settings.add(deviceTitle);
        final Flag fullScreenFlag = new Flag("Fullscreen Mode", "Fullscreen", _fullScreen);
        fullScreenFlag.setHandler(new Handler() {

            @Override
            void handle() {
                setFullScreen(fullScreenFlag.state);
            }

        });
        _settings.add(fullScreenFlag);
        final Flag keepScreenFlag = new Flag("Keep Screen On", "Keep Screen On", _keepScreenOn);
        keepScreenFlag.setHandler(new Handler() {

            @Override
            void handle() {
                setKeepScreenOn(keepScreenFlag.state);
            }

        });
        _settings.add(keepScreenFlag);

        // browser
        SettingValue browserTitle = new SettingValue("Browser Settings");
        _settings.add(browserTitle);
        final MultiChoice<String> pageMode = new MultiChoice<String>("Start with ",
                startPageModes, startPageModes);
        // The initial value comes from Main rather than a field here, and the handler sends each
        // pick straight back to Main.
        pageMode.selected = _main.getStartPageMode();
        pageMode.setHandler(new Handler() {

            @Override
            void handle() {
                // save new value
                _main.setStartPageMode(pageMode.selected);
            }

        });
        _settings.add(pageMode);

        final MultiChoice<String> iScale = new MultiChoice<String>("Initial zoom (%) ",
                initialScaleValues, initialScaleValues);
        // The current scale is selected by its decimal text; for example, 100 selects "100". A
        // scale outside initialScaleValues is still stored as the selection text.
        iScale.selected = Integer.toString(initialScale);
        iScale.setHandler(new Handler() {

            @Override
            void handle() {
                // save new value
                initialScale = Integer.parseInt(iScale.selected);
                // The selection text is parsed back to a number, for example "120" becomes 120,
                // and forwarded so Main can apply it.
                _main.setInitialScale(initialScale);
            }

        });
        _settings.add(iScale);

        final Flag loadImagesFlag = new Flag("Load Images", "Loads pages with/without images",
                loadImages);
        loadImagesFlag.setHandler(new Handler() {

            @Override
            void handle() {
                loadImages = loadImagesFlag.state;
            }

        });
        _settings.add(loadImagesFlag);

        final Flag javascriptFlag = new Flag("Javascript",
                "Scripting langauage for web pages",
                allowJavascript);
        javascriptFlag.setHandler(new Handler() {

            @Override
            void handle() {
                allowJavascript = javascriptFlag.state;
            }

        });
        _settings.add(javascriptFlag);

        final Flag windowsFlag = new Flag("Allow Windows", "Allow Windows", jsWindows);
        windowsFlag.setHandler(new Handler() {

            @Override
            void handle() {
                jsWindows = windowsFlag.state;
            }

        });
        _settings.add(windowsFlag);

        final MultiChoice<String> uagent = new MultiChoice<String>("User Agent", UAGENTS,
                UASTRINGS);
        // The selection is found by value: the stored user agent string picks its matching name,
        // so UASTRINGS[1] selects "Desktop". A string with no match leaves the first name
        // selected.
        uagent.setSelectedValue(userAgentString);
        uagent.setHandler(new Handler() {

            @Override
            void handle() {
                userAgentString = uagent.getSelectedValue();
            }

        });
        _settings.add(uagent);

        final MultiChoice<String> cache = new MultiChoice<String>("Cache Mode", CACHE_MODE,
                CACHE_MODE);
        // default to normal
        int cacheIndex = cacheMode;
        // The value -1 (WebSettings.LOAD_DEFAULT) has no slot in CACHE_MODE, so it is shown as
        // "Normal" to keep the array index in range.
        if (cacheIndex == -1) {
            cacheIndex = 0;
        }
        cache.selected = CACHE_MODE[cacheIndex];
        cache.setHandler(new Handler() {

            @Override
            void handle() {
                cacheMode = cache.getSelectedIndex();
            }

        });
        _settings.add(cache);

        // layout alg
        final MultiChoice<String> alg = new MultiChoice<String>("Layout Algorithm", ALG_NAMES,
                ALG_VALUES);
        // The enum name of the current algorithm is looked up among ALG_VALUES; for example,
        // NARROW_COLUMNS selects "Narrow Column".
        String current = layoutAlgorithm.name();
        alg.setSelectedValue(current);
        alg.setHandler(new Handler() {

            @Override
            void handle() {
                layoutAlgorithm = LayoutAlgorithm.valueOf(alg.getSelectedValue());
            }

        });
        _settings.add(alg);

        // privacy
        SettingValue privacyTitle = new SettingValue("Privacy");
        _settings.add(privacyTitle);
        final Flag formDataFlag = new Flag("Save Form Data", "Save Form Data", saveFormData);
        formDataFlag.setHandler(new Handler() {

            @Override
            void handle() {
                saveFormData = formDataFlag.state;
            }

        });
        _settings.add(formDataFlag);

        final Flag passwordsFlag = new Flag("Save Passwords", "Save Passwords", savePasswords);
        passwordsFlag.setHandler(new Handler() {

            @Override
            void handle() {
                savePasswords = passwordsFlag.state;
            }

        });
        _settings.add(passwordsFlag);

        final Flag cookiesFlag = new Flag("Allow Cookies", "Allow Cookies",
                CookieManager.getInstance().acceptCookie());
        cookiesFlag.setHandler(new Handler() {

            @Override
            void handle() {
                CookieManager.getInstance().setAcceptCookie(cookiesFlag.state);
            }

        });
        _settings.add(cookiesFlag);

        // data management
        SettingValue dataTitle = new SettingValue("Data Management");
        _settings.add(dataTitle);
        final Flag clearCacheFlag = new Flag("Clear Cache On Exit", "Sets catch to clear on exit",
                _clearCache);
        clearCacheFlag.setHandler(new Handler() {

            @Override
            void handle() {
                _clearCache = clearCacheFlag.state;
            }

        });
        _settings.add(clearCacheFlag);
        // A null button label keeps the layout's own button text. Actions hold no value, so save()
        // writes no row for them.
        Action cacheAction = new Action("Cache", "Clear stored web content", null);
        cacheAction.setHandler(new Handler() {

            @Override
            void handle() {
                _main.clearCache();
            }

        });
        _settings.add(cacheAction);
        Action formDataAction = new Action("Form Data", "Clear all stored form data", null);
        formDataAction.setHandler(new Handler() {

            @Override
            void handle() {
                _main.clearFormData();
            }

        });
        _settings.add(formDataAction);
        Action passwordsAction = new Action("Passwords", "Clears all entered passwords", null);
        passwordsAction.setHandler(new Handler() {

            @Override
            void handle() {
                _main.clearPasswords();
            }

        });
        _settings.add(passwordsAction);
        Action historyAction = new Action("History", "Clear all history", null);
        historyAction.setHandler(new Handler() {

            @Override
            void handle() {
                _main.clearHistory();
            }

        });
        _settings.add(historyAction);

        Action cookiesAction = new Action("Cookies", "clear all saved cookies", null);
        cookiesAction.setHandler(new Handler() {

            @Override
            void handle() {
                // Removes every cookie, then the expired ones, then syncs so the removal reaches
                // storage before the toast appears.
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeExpiredCookie();
                CookieSyncManager.getInstance().sync();
                _main.showToast("Cookies cleared");
            }

        });
        _settings.add(cookiesAction);

        // about
        SettingValue aboutTitle = new SettingValue("About Ralrara");
        _settings.add(aboutTitle);
        // The About section shows the installed package's versionName in an Info row.
        PackageManager manager = _main.getPackageManager();
        String appVersion = "";
        try {
            appVersion = manager.getPackageInfo(_main.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // ignore it, version stays empty
        }
        SettingValue version = new Info("Software Version", appVersion);
        _settings.add(version);
        SettingValue feedback = new Action("Send Feedback", "Send feedback to Ralrara", "Send");
        feedback.setHandler(new Handler() {

            @Override
            void handle() {
            }

        });
        _settings.add(feedback);
        SettingValue legal = new Action("Legal Information", "Click to view the legel info",
                "View");
        legal.setHandler(new Handler() {

            @Override
            void handle() {
            }

        });
        _settings.add(legal);

        // The resource id -1 is never inflated because getView is overridden. Each row is picked
        // by the entry's runtime type, and a plain SettingValue is drawn as a section title. A new
        // row is inflated every time, and the recycled view is ignored.
        _adapter = new ArrayAdapter<SettingValue>(_main, -1) {

            @Override
            public SettingValue getItem(int ix) {
                return _settings.get(ix);
            }

            @Override
            public View getView(int pos, View view, ViewGroup parent) {
                SettingValue val = _settings.get(pos);
                return (val instanceof Flag) ? buildFlag((Flag) val, view) :
                        (val instanceof Input) ? buildInput((Input) val, view) :
                                (val instanceof Action) ? buildAction((Action) val, view) :
                                        (val instanceof MultiChoice) ? buildMulti(
                                                (MultiChoice) val, view) :
                                                (val instanceof Info) ? buildInfo(
                                                        (Info) val, view)
                                                        :
                                                        buildTitle(val, view);
            }
        };
        // Adding each entry makes the adapter's count equal the list length. getItem and getView
        // still read _settings directly.
        for (SettingValue setting : _settings) {
            _adapter.add(setting);
        }
    }

    private String getVersion() {
        return "0.0.0.1";
    }

    /**
     * Returns the first entry whose label exactly equals the given text, or null if none does.
     * Labels such as "Start with " include their trailing space, so stored names must match
     * character for character.
     */
    private SettingValue getSetting(String label) {
        SettingValue pref = null;
        for (SettingValue val : _settings) {
            if (val.label.equals(label)) {
                pref = val;
                break;
            }
        }
        return pref;
    }

    /**
     * Ignores the recycled view and inflates a fresh heading row showing only the label.
     */
    private View buildTitle(SettingValue value, View view) {
        View row = _main.getLayoutInflater().inflate(R.layout.set_title, null);
        TextView lbl = (TextView) row.findViewById(R.id.set_titlelabel);
        lbl.setText(value.label);
        return row;
    }

    private View buildInfo(Info info, View view) {
        View row = _main.getLayoutInflater().inflate(R.layout.set_info, null);
        TextView lbl = (TextView) row.findViewById(R.id.setinfo_label);
        TextView val = (TextView) row.findViewById(R.id.setinfo_value);
        lbl.setText(info.label);
        val.setText(info.mInfo);
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        return row;
    }

    private View buildFlag(final Flag value, View view) {
        View row = _main.getLayoutInflater().inflate(R.layout.set_flag, null);
        TextView lbl = (TextView) row.findViewById(R.id.set_flaglabel);
        TextView desc = (TextView) row.findViewById(R.id.set_flagdesc);
        CheckBox box = (CheckBox) row.findViewById(R.id.set_check);

        lbl.setText(value.label);
        desc.setText(value.desc);
        box.setChecked(value.state);

        // Copies the box's new checked state into the entry before running the handler, so the
        // handler reads the updated value. Every Flag built in buildSettings has a handler, and
        // this listener depends on that.
        box.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                value.state = ((CheckBox) v).isChecked();
                value.handler.handle();
            }

        });
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        return row;
    }

    private View buildInput(final Input value, View view) {
        View row = _main.getLayoutInflater().inflate(R.layout.set_input, null);
        TextView lbl = (TextView) row.findViewById(R.id.set_inputlabel);
        final EditText input = (EditText) row.findViewById(R.id.set_input);
        lbl.setText(value.label);
        input.setText(value.value);
        input.setEnabled(value.editable);
        // Each edit is copied into value at once, so save() always writes the latest text.
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable text) {
                value.value = text.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

        });

        // Replaces any handler the entry already had. From then on, handle() pushes value and
        // editable back into this row's text box.
        value.setHandler(new Handler() {

            @Override
            void handle() {
                input.setText(value.value);
                input.setEnabled(value.editable);
            }

        });
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        return row;
    }

    private View buildAction(final Action value, View view) {
        View row = _main.getLayoutInflater().inflate(R.layout.set_action, null);
        Button but = (Button) row.findViewById(R.id.set_action);
        TextView title = (TextView) row.findViewById(R.id.action_title);
        TextView desc = (TextView) row.findViewById(R.id.action_desc);
        title.setText(value.label);
        desc.setText(value.desc);
        // Only a non-null button label overrides the layout text; the data-clearing actions pass
        // null.
        if (value.butLabel != null) {
            but.setText(value.butLabel);
        }
        but.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                value.handler.handle();
            }

        });
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        return row;
    }

    private <T> View buildMulti(final MultiChoice<T> value, View view) {
        View row = _main.getLayoutInflater().inflate(R.layout.set_choice, null);
        ImageView spinner = (ImageView) row.findViewById(R.id.set_choice);
        TextView label = (TextView) row.findViewById(R.id.set_choicelbl);
        label.setText(value.label);
        TextView desc = (TextView) row.findViewById(R.id.set_choicedesc);
        // The row's description shows the selected label, not the underlying value.
        desc.setText(value.selected);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(_main,
                android.R.layout.simple_spinner_item,
                value.choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Tapping the image opens a single-choice dialog; a pick there updates the entry and runs
        // its handler.
        spinner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                choiceDialog(value).show();
            }

        });
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        return row;
    }

    public void load() {
        // Reads every stored row, with no filter or ordering, taking only the name and value
        // columns.
        Cursor cursor = _main.getContentResolver().query(DataProvider.SettingsData.CONTENT_URI, new String[] {
                        "name", "value" }, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex("name");
                int valueColumn = cursor.getColumnIndex("value");
                do {
                    String label = cursor.getString(nameColumn);
                    String val = cursor.getString(valueColumn);
                    SettingValue set = getSetting(label);
                    MLog.i(TAG, "load setting ", label, " ", val);
                    // Rows whose name matches no entry, or whose value is null, are skipped.
                    if (set != null && val != null) {
                        if (set instanceof Flag) {
                            Flag f = (Flag) set;
                            // Boolean.parseBoolean returns true only for "true" in any letter
                            // case, so any other stored text turns the flag off.
                            f.state = Boolean.parseBoolean(val);
                        } else if (set instanceof MultiChoice<?>) {
                            MultiChoice<?> mc = (MultiChoice<?>) set;
                            // The stored text becomes the selected label directly; handlers then
                            // map it back through choices to an index or value.
                            mc.selected = val;
                        } else if (set instanceof Input) {
                            Input input = (Input) set;
                            input.value = val;
                        }
                        // Running the handler applies a loaded value the same way a user change
                        // would. For example, the row ("Javascript", "false") clears
                        // allowJavascript, and ("Keep Screen On", "false") releases Main's wake
                        // lock through setKeepScreenOn.
                        if (set.handler != null) {
                            set.handler.handle();
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public void save() {
        MLog.i(TAG, "saving settings");
        ContentResolver cResolver = _main.getContentResolver();
        for (SettingValue pref : _settings) {
            ContentValues values = new ContentValues();
            values.put("name", pref.label);

            // Only flags, choices and inputs have a value to store; headings, actions and info
            // rows produce no row.
            if (pref instanceof Flag) {
                Flag f = (Flag) pref;
                values.put("value", Boolean.toString(f.state));
            } else if (pref instanceof MultiChoice<?>) {
                MultiChoice<?> mc = (MultiChoice<?>) pref;
                values.put("value", mc.selected);
            } else if (pref instanceof Input) {
                Input input = (Input) pref;
                values.put("value", input.value);
            } else {
                values = null;
            }
            // Works as an upsert by name: the first row whose name matches the label with LIKE is
            // updated by its _id, and otherwise a new row is inserted.
            if (values != null) {
                // see if this setting exists
                Cursor c = cResolver.query(DataProvider.SettingsData.CONTENT_URI, new String[] {
                                "_id" },
                        "name like ?",
                        new String[] {
                                pref.label }, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        cResolver.update(ContentUris.withAppendedId(
                                DataProvider.SettingsData.CONTENT_URI, c.getLong(0)), values,
                                null, null);
                        c.close();
                    } else {
                        c.close();
                        cResolver.insert(DataProvider.SettingsData.CONTENT_URI, values);
                    }
                } else {
                    // A null cursor ends the loop, so the remaining entries are not written on
                    // this call.
                    break;
                }
            }
        }
    }


    /**
     * Base entry. The label is both the row text and the key that load() and save() use; a plain
     * instance is drawn as a section heading.
     */
    class SettingValue {

        Handler handler;
        String label;

        public SettingValue(String label) {
            this.label = label;
        }

        public void setHandler(Handler h) {
            handler = h;
        }

    }

    class Flag extends SettingValue {

        public String desc;
        public boolean state;

        public Flag(String lbl, String desc, boolean state) {
            super(lbl);
            this.desc = desc;
            this.state = state;
        }

    }

    /**
     * choices and values are parallel arrays. choices hold the labels that are shown and saved,
     * and values hold what handlers use.
     */
    class MultiChoice<T> extends SettingValue {

        public String[] choices;
        public T[] values;
        public String selected;

        public MultiChoice(String label, String[] cs, T[] vals) {
            super(label);
            this.choices = cs;
            this.values = vals;
            // The first choice is preselected, so choices must not be empty.
            selected = choices[0];
        }

        /**
         * Returns choices.length when selected matches no label; for the four cache modes that is
         * 4.
         */
        public int getSelectedIndex() {
            int ix = 0;
            for (String s : choices) {
                if (s.equals(selected)) {
                    break;
                }
                ix++;
            }
            return ix;
        }

        /**
         * Returns null when selected matches no label.
         */
        public T getSelectedValue() {
            int ix = 0;
            T val = null;
            for (String s : choices) {
                if (s.equals(selected)) {
                    val = values[ix];
                    break;
                }
                ix++;
            }
            return val;
        }

        /**
         * v must not be null. When no value equals v, the current selection stays.
         */
        public void setSelectedValue(T v) {
            int ix = 0;
            for (T o : values) {
                if (v.equals(o)) {
                    selected = choices[ix];
                    break;
                }
                ix++;
            }
        }

    }

    class Input extends SettingValue {

        public String value;
        /**
         * Defaults to false, so a built input box stays disabled until setEditable(true) is
         * called.
         */
        public boolean editable;

        public Input(String lbl, String val) {
            super(lbl);
            this.value = val;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

    }

    /**
     * Initial zoom choices in percent. They serve as both labels and values, and the handler
     * parses them with Integer.parseInt.
     */
    static final String[] initialScaleValues = {"60", "80", "100", "120", "140"};

    class Action extends SettingValue {

        public String desc;
        public String butLabel;

        public Action(String l, String des, String label) {
            super(l);
            this.desc = des;
            this.butLabel = label;
        }

    }

    class StringValue extends SettingValue {
        public String value;

        public StringValue(String l, String v) {
            super(l);
            value = v;
        }
    }

    class FloatValue extends SettingValue {
        public float value;

        public FloatValue(String l, float v) {
            super(l);
            value = v;
        }
    }

    /**
     * Read-only row showing a label and a text; save() and load() leave it alone.
     */
    class Info extends SettingValue {
        String mInfo;

        public Info(String label, String info) {
            super(label);
            mInfo = info;
        }
    }

    /**
     * Wraps the given WebSettings in an Observer and registers it, so the next dismiss copies the
     * fields into it. Keep the returned Observer in order to remove it later.
     */
    public Observer addObserver(WebSettings s) {
        return _observable.addObserver(s);
    }

    public Observable getObservable() {
        return _observable;
    }

    /**
     * Keeps its own Vector instead of the registry in java.util.Observable. notifyObservers walks
     * that list without needing setChanged, then tells Main to refresh its user agent.
     */
    class SettingsObservable extends Observable {
        Vector<Observer> _observers;

        public SettingsObservable() {
            _observers = new Vector<Observer>();
        }

        public Observer addObserver(WebSettings s) {
            Observer o = new Observer(s);
            _observers.add(o);
            return o;
        }

        /**
         * Overloads the base method for this class's Observer type, so only calls typed that way
         * remove from the private list.
         */
        public void deleteObserver(Observer o) {
            _observers.remove(o);
        }

        @Override
        public void notifyObservers() {
            for (Observer o : _observers) {
                o.update(this, null);
            }
            _main.notifyUserAgentChanged(false);
        }
    }

    class Observer implements java.util.Observer {
        WebSettings _settings;

        public Observer(WebSettings sets) {
            _settings = sets;
        }

        @Override
        public void update(java.util.Observable o, Object arg) {
            // Copies the dialog's fields into the WebSettings and ignores both arguments. Cookies,
            // the initial scale and the underscore flags are not applied here.
            _settings.setSupportMultipleWindows(multiWindows);
            _settings.setUseWideViewPort(useWideView);
            _settings.setLoadsImagesAutomatically(loadImages);
            _settings.setJavaScriptEnabled(allowJavascript);
            _settings.setJavaScriptCanOpenWindowsAutomatically(jsWindows);
            _settings.setUserAgentString(userAgentString);
            _settings.setCacheMode(cacheMode);
            _settings.setLayoutAlgorithm(layoutAlgorithm);
            _settings.setSaveFormData(saveFormData);
            _settings.setSavePassword(savePasswords);
        }
    }

    public boolean isExtEnabled() {
        return _extEnabled;
    }

    public void setExtEnabled(boolean e) {
        _extEnabled = e;
    }

    public boolean getFullScreen() {
        return _fullScreen;
    }

    public boolean getClearCache() {
        return _clearCache;
    }

    public void setClearCache(boolean u) {
        _clearCache = u;
    }

    public void setFullScreen(boolean v) {
        // Changes the dialog's window flag at once; show() applies the same field again on later
        // opens.
        _fullScreen = v;
        if (v) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // if should be kept on
    public boolean keepScreenOn() {
        return _keepScreenOn;
    }

    // this should only change the state if current state != new state
    public void setKeepScreenOn(boolean f) {
        MLog.i(TAG, "keep screen on ", f);
        // The wake lock is touched only on a real change. For example, passing true while already
        // on does nothing, so acquire and release calls stay paired.
        if (f && !_keepScreenOn) {
            _main.acquireScreenWakeLock();
        } else if (!f && _keepScreenOn) {
            _main.releaseScreenWakeLock();
        }
        _keepScreenOn = f;
    }

    // cache
    public void clearCache(WebView w) {
        // Passing true removes cached files from disk as well; the favicon database is then
        // emptied.
        w.clearCache(true);
        WebIconDatabase.getInstance().removeAllIcons();
    }

    public Dialog choiceDialog(final MultiChoice value) {
        // Builds a single-choice dialog from the entry's labels, with the current index checked.
        return new AlertDialog.Builder(_main).setIcon(R.drawable.alert_dialog_icon)
                .setTitle(value.label).setSingleChoiceItems(value.choices,
                        value.getSelectedIndex(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A pick stores the chosen label and runs the handler, so the
                                // field or Main changes at once, and then closes the dialog.
                                value.selected = value.choices[whichButton];
                                value.handler.handle();
                                dialog.cancel();

                            }
                        }).create();

    }

}
