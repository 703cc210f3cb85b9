/*
 * Supplies rows for the settings list, where each row shows a title from one list and a current
 * value from a second list at the same index. The row count comes from the title list, so the
 * value list must hold at least as many entries. Views are reused through a holder kept in each
 * row's tag. The activity changes the value list and then calls setSelectedItemList and
 * notifyDataSetChanged to redraw.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.R;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private ArrayList<String> itemNameList = null;
	private ArrayList<String> selectedItemNameList = null;
	
	/**
	 * Fetched once in the constructor from the given context and used for every new row.
	 */
	LayoutInflater	inflater = null;
	
	public SettingsAdapter(Context context, ArrayList<String> list, ArrayList<String> selectedList ) {
        super();
        mContext = context;
        itemNameList = list;
        selectedItemNameList = selectedList;
        
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the given reference without copying it. The list does not redraw until
	 * notifyDataSetChanged is called.
	 */
	public void setSelectedItemList(ArrayList<String> list) {
		selectedItemNameList = list;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectProjectAdapterHolder holder;
		// A new row is inflated and its child views are looked up once. A recycled row gets them
		// back from its tag, which saves a findViewById on each scroll.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.settings_item, null);
			holder = new SelectProjectAdapterHolder();
			holder.imvageView    = (ImageView)convertView.findViewById(R.id.imageView);
			// Only the scale type is set; this adapter puts no image into the view.
			holder.imvageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			holder.itemNameText  = (TextView)convertView.findViewById(R.id.item_name_text);
			holder.selectedItemNameText  = (TextView)convertView.findViewById(R.id.selected_item_text);
			
			convertView.setTag(holder);
		}
		else{
			holder = (SelectProjectAdapterHolder)convertView.getTag();
		}
		
		holder.itemNameText.setText(itemNameList.get(position));
		// Throws IndexOutOfBoundsException if the value list is shorter than the title list.
		holder.selectedItemNameText.setText(selectedItemNameList.get(position));
		
		return convertView;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return itemNameList.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		return itemNameList.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches one row's child views and is stored as that row's tag.
	 */
	private static class SelectProjectAdapterHolder{
		ImageView imvageView;
		TextView itemNameText;
		TextView selectedItemNameText;
    }

}
