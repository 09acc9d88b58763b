/*
 * Binds Item subclasses to Android's built-in multiple-choice row. The selection lives on each
 * item, not in the ListView's checked state, so getView re-applies it on every bind, and toggle
 * flips it and redraws. The row text comes from ArrayAdapter's default toString binding.
 */
package com.valvatix.valvatix.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Lists DICOM files or worklist entries, one checkable row each; the check mark shows and sets the
 * entry's `selected` field.
 */
public class ItemAdapter<T extends ItemAdapter.Item> extends ArrayAdapter<T> {
    /** An entry of the list; toString gives its row text. */
    public abstract static class Item {
        public boolean selected;
    }

    public ItemAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_list_item_multiple_choice, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        // Recycled rows keep the previous item's check mark, so it is set from the item every
        // time.
        row.setChecked(getItem(position).selected);
        return row;
    }

    /** Flips the entry's selection. */
    public void toggle(int position) {
        T item = getItem(position);
        item.selected = !item.selected;
        // Without this the visible row would not redraw with its new check state.
        notifyDataSetChanged();
    }
}
