/*
 * Renders Setting objects as item_setting rows, with the key in tv_key and the value in tv_value.
 * The list comes from BasicAdapter and is read by position on each getView call.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.model.Setting;

import java.util.List;

/**
 * Settings rows: the label on the left, the current value on the right.
 */
public class SettingAdapter extends BasicAdapter<Setting, ListView> {

    public SettingAdapter(Context context, List<Setting> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A passed-in row is reused as is. Both texts are overwritten, so no value from the row's
        // previous position stays on screen.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_setting, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_key)).setText(list.get(position).key);
        ((TextView) convertView.findViewById(R.id.tv_value)).setText(list.get(position).value);
        return convertView;
    }
}
