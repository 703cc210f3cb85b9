/*
 * Shows a three-row list of print options (quality, layout, duplex), where each row shows the
 * option's title and its current choice. Tapping a row opens a single-choice dialog. The choice
 * changes one of three in-memory int fields and then rebuilds the row texts. The fields are read
 * from shared preferences in onCreate and written back in onBackPressed, which the action bar's up
 * button also goes through. Display strings come from MediaInfo lookup tables. Each table is
 * created, asked for a string id and then released with destructor().
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.R;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.common.CommonDefine;
import com.epson.mobilephone.amazon.buildin.epsonprintplugin.print.escpr.MediaInfo;

import java.util.ArrayList;

public class SettingsActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Set in onCreate; stays null if the layout has no view with this id, and every use checks for
	 * that.
	 */
	protected ListView listView = null;
	protected SettingsAdapter adapter = null;
	/**
	 * Row titles, added in the order quality, layout, duplex, so that index equals the row
	 * constants below.
	 */
	protected ArrayList<String> itemList = new ArrayList<String>();
	/**
	 * Display text of each row's current value, in the same order as itemList. The adapter shares
	 * this very list object and reads it by position.
	 */
	protected ArrayList<String> selectedList = new ArrayList<String>();
	
	/**
	 * Dialog indices in the layout dialog. Borders are listed first even though their stored code
	 * (2) is higher than borderless (1).
	 */
	public static final  int BORDERS_POSITION = 0;
	public static final  int BORDERLESS_POSITION = 1;
	
	/**
	 * QUALITY_POSITION is a row index, while NORMAL_POSITION and HIGH_POSITION are indices in the
	 * quality dialog. Row index and dialog index both use 0.
	 */
	public static final  int QUALITY_POSITION = 0;
	public static final  int NORMAL_POSITION = 1;
	public static final  int HIGH_POSITION = 2;
	
	/**
	 * Row indices; together with QUALITY_POSITION they match the order of itemList.
	 */
	public static final  int LAYOUT_POSITION = 1;
	public static final  int DUPLEX_POSITION = 2;

	public static final  int DUPLEX_NONE_POSITION = 0;
	public static final  int DUPLEX_LONG_POSITION = 1;
	public static final  int DUPLEX_SHORT_POSITION = 2;
	
	public static final  int DRAFT_POSITION = 0;
	
	/**
	 * These hold stored codes, not dialog indices. Quality 1, 2 and 4 appear at the draft, normal
	 * and high dialog positions. Layout 1 is borderless and 2 is borders. Duplex 0, 1 and 2 are
	 * none, long and short. The defaults 2, 2, 0 give normal, borders, none.
	 */
	protected int quality = 2;
	protected int layout = 2;
	protected int duplex = 0;
	
	/**
	 * Set to the tapped row before the dialog opens, so the dialog's shared click listener knows
	 * which field to change. It is -1 until a row is tapped.
	 */
	protected int optionPosition = -1;
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings);

		//back button 
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the window has no action bar.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// restore settings
        SharedPreferences preferences = this.getSharedPreferences(CommonDefine.PREFS_INFO_PRINT, android.content.Context.MODE_PRIVATE);
        // The fallback values repeat the field defaults, so a first run shows normal, borders and
        // no duplex. The same keys are written in onBackPressed.
        if (preferences != null) {
            quality = preferences.getInt(CommonDefine.PREFS_INFO_QUALITY_DUMMY, 2);
            layout = preferences.getInt(CommonDefine.PREFS_INFO_LAYOUT_DUMMY, 2);
            duplex = preferences.getInt(CommonDefine.PREFS_INFO_DUPLEX_DUMMY, 0);
        }

		listView = (ListView)findViewById(R.id.listView);
		if (listView != null) {
			listView.setOnItemClickListener(this);
		}
		
		itemList.add(getString(R.string.quality));
		itemList.add(getString(R.string.layout));
		itemList.add(getString(R.string.duplex));
		
        // Each table turns a stored code into a string resource id; for example, quality 2 gives
        // the Normal text shown in the row.
        MediaInfo.AbstractInfo mLookupTable = new MediaInfo.Quality();
		selectedList.add(getString(mLookupTable.getStringId(quality)));
		mLookupTable.destructor();
		
        mLookupTable = new MediaInfo.Layout();
        selectedList.add(getString(mLookupTable.getStringId(layout)));
		mLookupTable.destructor();
		
        mLookupTable = new MediaInfo.Duplex();
        selectedList.add(getString(mLookupTable.getStringId(duplex)));
		mLookupTable.destructor();
		
		// The adapter keeps references to these two lists, so later in-place changes to
		// selectedList show up after notifyDataSetChanged.
		adapter = new SettingsAdapter(this, itemList, selectedList);
		if (listView != null && adapter != null) {
			listView.setAdapter(adapter);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		final String[] dialogItem;
		String title = "";
		int checked_item = 0;
		
		// position is the tapped row index. Any other position leaves dialogItem null and title
		// empty, and the dialog is still shown.
		switch(position) {
		case QUALITY_POSITION:
			optionPosition = QUALITY_POSITION;
			title = getString(R.string.quality);
			dialogItem = new String[3];
			MediaInfo.AbstractInfo mLookupTable = new MediaInfo.Quality();
			
			// Dialog entries follow dialog index order; their texts come from the codes 1, 2 and
			// 4.
			dialogItem[DRAFT_POSITION] = getString(mLookupTable.getStringId(1));
			dialogItem[NORMAL_POSITION] = getString(mLookupTable.getStringId(2));
			dialogItem[HIGH_POSITION] = getString(mLookupTable.getStringId(4));
			mLookupTable.destructor();
			// Maps the stored code back to a dialog index. Any code other than 1 or 4 checks
			// Normal.
			if (quality == 1) {
				checked_item = DRAFT_POSITION;
			}
			else if (quality == 4) {
				checked_item = HIGH_POSITION;
			}
			else {
				checked_item = NORMAL_POSITION;
			}
			break;
		case LAYOUT_POSITION:
			optionPosition = LAYOUT_POSITION;
			title = getString(R.string.layout);
			dialogItem = new String[2];
			mLookupTable = new MediaInfo.Layout();
			
			dialogItem[BORDERS_POSITION] = getString(mLookupTable.getStringId(2));
			dialogItem[BORDERLESS_POSITION] = getString(mLookupTable.getStringId(1));
			mLookupTable.destructor();
			// Any layout code other than 1 checks the borders entry.
			if (layout == 1) {
				checked_item = BORDERLESS_POSITION;
			}
			else {
				checked_item = BORDERS_POSITION;
			}
			break;
		case DUPLEX_POSITION:
			optionPosition = DUPLEX_POSITION;
			title = getString(R.string.duplex);
			dialogItem = new String[3];
			mLookupTable = new MediaInfo.Duplex();
			
			dialogItem[DUPLEX_NONE_POSITION] = getString(mLookupTable.getStringId(0));
			dialogItem[DUPLEX_LONG_POSITION] = getString(mLookupTable.getStringId(1));
			dialogItem[DUPLEX_SHORT_POSITION] = getString(mLookupTable.getStringId(2));
			mLookupTable.destructor();
			// Any duplex code other than 1 or 2 checks the None entry.
			if (duplex == 1) {
				checked_item = DUPLEX_LONG_POSITION;
			}
			else if (duplex == 2) {
				checked_item = DUPLEX_SHORT_POSITION;
			}
			else {
				checked_item = DUPLEX_NONE_POSITION;
			}
			break;
		default:
			dialogItem = null;
			break;
		}
	        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        // item is the dialog index, and it is turned back into a stored code. For example, index 2
        // in the quality dialog sets quality to 4, and an unknown index falls to the default code.
        builder.setSingleChoiceItems(dialogItem, checked_item, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
				if (optionPosition == QUALITY_POSITION) {
					switch(item) {
					case DRAFT_POSITION:
						quality = 1;
						break;
					case HIGH_POSITION:
						quality = 4;
						break;
					case NORMAL_POSITION:
					default:
						quality = 2;
						break;
					}
				}
				else if (optionPosition == LAYOUT_POSITION) {
					switch(item) {
					case BORDERLESS_POSITION:
						layout = 1;
						break;
					default:
						layout = 2;
						break;
					}
				}
				else if (optionPosition == DUPLEX_POSITION) {
					switch(item) {
					case DUPLEX_LONG_POSITION:
						duplex = 1;
						break;
					case DUPLEX_SHORT_POSITION:
						duplex = 2;
						break;
					case DUPLEX_NONE_POSITION:
					default:
						duplex = 0;
						break;
					}
				}
				
				// Rebuilds all three texts in the same order as onCreate, so the rows always match
				// the fields. The list is cleared in place because the adapter holds this same
				// object.
				selectedList.clear();
				MediaInfo.AbstractInfo mLookupTable = new MediaInfo.Quality();
				selectedList.add(getString(mLookupTable.getStringId(quality)));
				mLookupTable.destructor();
				
				mLookupTable = new MediaInfo.Layout();
		        selectedList.add(getString(mLookupTable.getStringId(layout)));
				mLookupTable.destructor();
				
				mLookupTable = new MediaInfo.Duplex();
		        selectedList.add(getString(mLookupTable.getStringId(duplex)));
				mLookupTable.destructor();
				
				if (adapter != null) {
					adapter.setSelectedItemList(selectedList);
					adapter.notifyDataSetChanged();
				}
				
                // Closes the dialog on the first tap, so picking a value needs no confirm step.
                dialog.dismiss();
            }
        });

        // The only button cancels. Closing without a choice leaves all three fields as they were.
        builder.setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

		builder.show();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The up arrow goes through onBackPressed, so it saves the settings too.
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void onBackPressed() {
		
		// The values are saved before super.onBackPressed() finishes the activity. commit() writes
		// synchronously, so the values are stored before the activity closes.
		SharedPreferences preferences = this.getSharedPreferences(CommonDefine.PREFS_INFO_PRINT, android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putInt(CommonDefine.PREFS_INFO_QUALITY_DUMMY, quality);
    			editor.putInt(CommonDefine.PREFS_INFO_LAYOUT_DUMMY, layout);
    			editor.putInt(CommonDefine.PREFS_INFO_DUPLEX_DUMMY, duplex);
    			editor.commit();
    		}
        }
		super.onBackPressed();
	}

}
