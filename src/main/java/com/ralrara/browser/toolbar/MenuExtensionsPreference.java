/*
 * Lets the user reorder and enable or disable menu extensions in a dialog, and parses a delimited
 * stored string into key and value pairs. The constructor reads every extension config once and
 * copies their names into a drag-sortable list adapter. Dragging a row reorders the adapter's
 * names, and ticking a checkbox changes the matching config object in memory at once. Pressing OK
 * sets each config's position to its name's index in the adapter, stores every config and then
 * asks whether to restart. Cancel discards the new order, but checkbox changes stay on the shared
 * config objects.
 */
package com.ralrara.browser.toolbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralrara.application.ResourceManager;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.widget.TouchListView;
import com.ralrara.comms.PreferencesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MenuExtensionsPreference {

	/**
	 * Loaded once in the constructor and shared with the adapter, which looks up rows by name; the
	 * checkbox listeners change these objects, so OK stores both order and enabled state.
	 */
	private ArrayList<ExtensionConfig> extensionConfigs;
	private Activity context;
	
	/**
	 * Holds the names in the same order as extensionConfigs; the adapter copies it once when it is
	 * created.
	 */
	private CharSequence [] entries;

	/**
	 * Both delimiters are passed to String.split, so they are read as regular expressions, not as
	 * literal text.
	 */
	private static final String SEPARATOR = "OV=I=XseparatorX=I=VO" ;
	private static final String EQUALS = "OV=I=XequalX=I=VO"; //$NON-NLS-1$
	
	/**
	 * Created once per instance, so an order dragged in one showing of the dialog is still there
	 * the next time showDialog is called on the same instance.
	 */
	private ListAdapter adapter;

	public MenuExtensionsPreference(Activity context) {
		this.context = context;
		this.extensionConfigs = ExtensionConfigManager.getInstance().getAllExtensionConfigs(); 
		this.entries = new String[extensionConfigs.size()];
		
		for (int i = 0; i < extensionConfigs.size(); i++) {
			this.entries[i] = extensionConfigs.get(i).getName();
		}
		
		// Must come after entries is filled, because the adapter's constructor copies entries.
		adapter = new ListAdapter();
	}

	public AlertDialog showDialog() {

		LayoutInflater inflater = LayoutInflater.from(context);
		View mainView = inflater.inflate(ResourceMappings.layout.menu_extensions_preference, null);

		TouchListView list = (TouchListView) mainView.findViewById(ResourceMappings.id.list);

		list.setAdapter(adapter);
		// The drop listener changes the adapter's order; it is only read back when OK is pressed.
		list.setDropListener(onDrop);
		list.setDivider(context.getResources().getDrawable(ResourceMappings.drawable.divider_horizontal_dim_dark));
		list.setCacheColorHint(0xff000000);

		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(ResourceMappings.string.menubar_settings_title)
		.setView(mainView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (entries != null) {
					
					for (ExtensionConfig extConfig : extensionConfigs) {
						// The position is the name's index in the dragged list. For example, with
						// A, B, C dragged to C, A, B, C gets 0, A gets 1 and B gets 2; a name not
						// found in the list gives -1.
						extConfig.setPosition(adapter.getItemPosition(extConfig.getName()));
						ExtensionConfigManager.getInstance().store(extConfig);
					}
						
					// Shown only after every config is stored, since the new order takes effect
					// after a restart.
					showConfirmationDialog();
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).create();
		
		// The Debug button is added only when the SHOW_DEBUG property is true; the default is
		// false.
		if (ResourceManager.getPropertyAsBoolean("SHOW_DEBUG", false)) {
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Debug", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	Intent intent = new Intent(context, PreferencesActivity.class);
                	context.startActivity(intent);
                }

            });
		}
		
		dialog.show();
		return dialog;
	}

	private void showConfirmationDialog() {
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(ResourceMappings.string.restart_msg_title)
		.setMessage(ResourceMappings.string.restart_msg)
	    .setPositiveButton(ResourceMappings.string.restart_now, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	// If the host is not MainActivity, it is finished first, and then the exit is
	        	// still confirmed through MainActivity's static instance.
	        	if (!(context instanceof MainActivity)) context.finish();
	        	MainActivity.getInstance().confirmExit();
	        }
	     })
	    .setNegativeButton(ResourceMappings.string.restart_later, null)
	    .create();

	    dialog.show();
	}
	
	/**
	 * Matches names ignoring case and returns the first match, or null when none matches.
	 */
	private ExtensionConfig getExtensionConfigByName(String name) {
		
		for (ExtensionConfig extConfig : extensionConfigs) {
			if (extConfig.getName().equalsIgnoreCase(name))
				return extConfig;
		}
		
		return null;
	}

	/**
	 * Moves the name at from to index to. For example, with A, B, C, drop(0, 2) removes A to leave
	 * B, C and then inserts it at 2 to give B, C, A.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Object item = adapter.getItem(from);
			adapter.remove(item);
			adapter.insert(item, to);
			adapter.notifyDataSetChanged();
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		public void remove(int which) {
		}
	};

	/**
	 * Holds the display order of the names; it is the only place the dragged order is kept until
	 * OK is pressed.
	 */
	private class ListAdapter extends BaseAdapter {

		private List<CharSequence> list;

		public ListAdapter() {
			List<CharSequence> list = Arrays.asList(entries);
			// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
			// remove or add would throw.
			this.list = new ArrayList<CharSequence>(list.size());
			this.list.addAll(list);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		public int getItemPosition(String item) {
			return list.indexOf(item);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the index, so a row's id changes after it is dragged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(ResourceMappings.layout.menu_ext_pref_item, null);
			}

			CheckBox item = (CheckBox) convertView.findViewById(ResourceMappings.id.check);
			String text = list.get(position).toString();
			ExtensionConfig extConfig = getExtensionConfigByName(text);
			
			// Clears any listener left on a recycled row first, so setChecked does not write this
			// row's state into the config of the row the view showed before.
			item.setOnCheckedChangeListener(null);
			item.setChecked(extConfig.isEnabled());

			((TextView) convertView.findViewById(ResourceMappings.id.label)).setText(text);
			// The tag carries the name, so the listener finds the config for whatever row this
			// view shows when the box is clicked.
			item.setTag(text);

			// Configs that cannot be disabled get a greyed-out checkbox with no listener, so their
			// state cannot change here.
			if (extConfig.isCanDisable()) {
				item.setEnabled(true);
				item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						String text = (String) buttonView.getTag();
						// Changes only the in-memory config; it is stored when OK is pressed.
						getExtensionConfigByName(text).setEnabled(isChecked);
					}
				});	
			} else {
				item.setEnabled(false);
			}

			return convertView;
		}

		public void remove(Object item) {
			list.remove(item);
		}

		public void insert(Object item, int to) {
			list.add(to, (CharSequence) item);
		}
		
	}
	
	/**
	 * An empty string gives null rather than an array with one empty element.
	 */
	private static String[] parseStoredValue(CharSequence val) {
		if ("".equals(val)) return null;
		else {
			return ((String)val).split(SEPARATOR);
		}
	}

	private static String[] parseKeyValue(CharSequence val) {
		if ("".equals(val)) return null;
		else {
			return ((String)val).split(EQUALS);
		}
	}


	/**
	 * Splits on SEPARATOR, trims each piece, then splits it on EQUALS. For example, with S for
	 * SEPARATOR and E for EQUALS, "aE1 S bE2" gives ["a","1"] and ["b","2"]. Pieces that trim to
	 * empty are skipped, and an empty value gives an empty list.
	 */
	public static ArrayList<String[]> getExtensionsSelection(String value) {
		ArrayList<String[]> selection = new ArrayList<String[]>();
		String[] vals = parseStoredValue(value);
		if (vals != null ) {
			for (int j=0 ; j < vals.length ; j++) {
				String val = vals[j].trim();
				String[] pair = parseKeyValue(val);
				if (pair != null) selection.add(pair);
			}
		}
		return selection;
	}
}
