package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the app's list adapters: rows come from list, and view is the list widget the adapter
 * serves, for adapters that need it (for example to toggle checked rows).
 */
public abstract class BasicAdapter<T, V> extends BaseAdapter {

    public List<T> list;
    public Context context;
    public V view;

    public BasicAdapter(Context context, List<T> list) {
        this(context, list, null);
    }

    public BasicAdapter(Context context, List<T> list, V view) {
        this.context = context;
        this.list = list;
        this.view = view;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
