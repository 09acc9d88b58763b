/*
 * Backs a list view whose items are string resource names, showing each name's localized text in a
 * row. getView inflates a large-screen or phone row layout, keeps the row's TextView in a
 * ViewHolder stored as the view's tag for reuse, and resolves the name to a resource id on every
 * call.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ExaminationAdapter extends BaseAdapter {

    /**
     * 内容
     */
    private List<String> items;

    /**
     * 上下文
     */
    private Context context;

    public ExaminationAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A recycled view keeps whichever layout it was given when it was first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            if (MainActivity.isLargeScreen(context)) { // large
                convertView = View.inflate(context, R.layout.examination_view, null);
            } else { // phone
                convertView = View.inflate(context, R.layout.examination_view_phone, null);
            }
            holder.nameView = (TextView) convertView.findViewById(R.id.examination_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 按名称获取元素的字符串资源ID
        int exId = context.getResources().getIdentifier(items.get(position), "string", context.getPackageName());
        // getIdentifier returns 0 for a name with no string resource, and getString then throws
        // Resources.NotFoundException, so every item must name an existing string.
        String itemString = context.getResources().getString(exId);

        holder.nameView.setText(itemString);

        return convertView;
    }

    public class ViewHolder {
        TextView nameView;
    }
}
