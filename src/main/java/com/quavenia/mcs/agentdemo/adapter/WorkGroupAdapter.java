/*
 * Lists JXWorkgroup entries by display name, and a tap on a row's layout hands that group to the
 * OnEnterGroupListener set through setOnEnterGroupListener. refresh rewrites the adapter's list in
 * place and redraws.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.entity.JXWorkgroup;

import java.util.List;

public class WorkGroupAdapter extends BasicAdapter<JXWorkgroup, ListView> {

    private LayoutInflater layoutInflater;
    private OnEnterGroupListener enterGroupListener;

    public WorkGroupAdapter(Context context, List<JXWorkgroup> list) {
        super(context, list);
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Viewholder viewholder = null;

        if (convertView == null) {
            viewholder = new Viewholder();
            convertView = layoutInflater.inflate(R.layout.item_workgroup, parent, false);
            viewholder.nameTextView = (TextView) convertView.findViewById(R.id.tv_displayName);
            viewholder.workgroupLayout = (RelativeLayout) convertView.findViewById(R.id.rl_workgroup);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }

        viewholder.nameTextView.setText(list.get(position).getDisplayName());
        // The click listener is replaced on each bind so a recycled row reports its current
        // position; it reads the list at click time, so after a refresh it yields whatever group
        // is then at that index.
        viewholder.workgroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered listener the tap is ignored.
                if (enterGroupListener != null)
                    enterGroupListener.onEnter(list.get(position));
            }
        });

        return convertView;
    }

    /**
     * The parameter shadows the field; this.list is the adapter's backing list, cleared and
     * refilled with the given groups.
     */
    public void refresh(List<JXWorkgroup> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnEnterGroupListener(OnEnterGroupListener enterGroupListener) {
        this.enterGroupListener = enterGroupListener;
    }

    static class Viewholder {
        TextView nameTextView;
        RelativeLayout workgroupLayout;
    }

    /**
     * Callback for a tapped group row, given the JXWorkgroup at that row's position.
     */
    public interface OnEnterGroupListener {
        void onEnter(JXWorkgroup workgroup);
    }
}
