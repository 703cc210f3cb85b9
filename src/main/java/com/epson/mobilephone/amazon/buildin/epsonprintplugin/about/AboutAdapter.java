/*
 * Supplies rows for a list view: each row shows an item name from one list and, at the same index,
 * a value from a second list, with the icon hidden on the first row only. Rows are inflated from
 * the settings_item layout once and then recycled, with a holder kept in the view's tag so child
 * views are looked up only when a row is first inflated.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.mobilephone.amazon.buildin.epsonprintplugin.R;

import java.util.ArrayList;

// Menu（リスト）アダプタ
public class AboutAdapter extends BaseAdapter {

    private Context mContext = null;

    private ArrayList<String> itemNameList = null;
    /**
     * Read by position alongside itemNameList in getView, so it needs at least as many entries as
     * itemNameList; setSelectedItemList replaces it as a whole.
     */
    private ArrayList<String> selectedItemNameList = null;
    LayoutInflater inflater = null;

    private static class SelectProjectAdapterHolder {
        public ImageView imvageView = null;
        public TextView itemNameText = null;
        public TextView selectedItemNameText = null;
    }

    public AboutAdapter(Context context, ArrayList<String> itemList, ArrayList<String> selectedList) {
        this.mContext = context;
        this.itemNameList = itemList;
        this.selectedItemNameList = selectedList;
        this.inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only the reference is swapped; nothing here calls notifyDataSetChanged, so visible rows keep
     * their old text until the caller does.
     */
    public void setSelectedItemList(ArrayList<String> list) {
        this.selectedItemNameList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectProjectAdapterHolder holder;

        if (convertView == null) {
            // Inflated with a null parent, so layout parameters on the row's root element are not
            // applied.
            convertView = inflater.inflate(R.layout.settings_item, null);

            holder = new SelectProjectAdapterHolder();
            holder.imvageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.imvageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.itemNameText = (TextView) convertView.findViewById(R.id.item_name_text);
            holder.selectedItemNameText = (TextView) convertView.findViewById(R.id.selected_item_text);
            convertView.setTag(holder);
        } else {
            holder = (SelectProjectAdapterHolder) convertView.getTag();
        }

        holder.itemNameText.setText(this.itemNameList.get(position));
        holder.selectedItemNameText.setText(this.selectedItemNameList.get(position));

        // 先頭行はアイコンを表示しない（再利用されたビューは表示に戻す）
        if (position == 0) {
            holder.imvageView.setVisibility(View.INVISIBLE);
        } else {
            holder.imvageView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // The row count comes from itemNameList alone.
        return this.itemNameList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.itemNameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the items
        // themselves.
        return position;
    }

}
