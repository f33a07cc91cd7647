/*
 * Feeds an ExpandableListView with a two-level tag tree: each top-level JXMcsTag is a group, and
 * its child tags are the rows beneath it. Groups and children use the same item_tag_choice row and
 * are recycled through small holder objects. Each CheckedTextView carries its tag id as the view
 * tag, so a click handler can tell which tag was picked. A group that is drawn collapsed is
 * expanded at once, so the tree always shows open.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.entity.JXMcsTag;

import java.util.List;

/**
 * 系统标签数据加载
 */
public class ExpandTagAdapter extends BaseExpandableListAdapter {

    /**
     * Context, inflater and tag list are set only when a non-null context is passed to the
     * constructor.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<JXMcsTag> mcsTags;

    /**
     * With a null context nothing is stored and every field stays null, so the adapter must be
     * built with a real context.
     */
    public ExpandTagAdapter(Context context, List<JXMcsTag> mcsTags) {
        if (context != null) {
            this.context = context;
            this.mcsTags = mcsTags;
            inflater = LayoutInflater.from(this.context);
        }
    }

    /**
     * Inflates without a parent, so the new row is attached nowhere until the list takes it from
     * getGroupView or getChildView.
     */
    View getCheckedView() {
        return inflater.inflate(R.layout.item_tag_choice, null);

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the child tag's description, or null when the group has no child list;
        // getChildrenCount reports 0 in that case, so the list does not ask for such children.
        return mcsTags.get(groupPosition).getChildTags() != null ? mcsTags.get(groupPosition).getChildTags().get(childPosition).getDescription() : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Uses the tag id as the row id; because hasStableIds returns true, the list relies on
        // these ids being distinct to track rows across data changes.
        return mcsTags.get(groupPosition).getChildTags() != null ? mcsTags.get(groupPosition).getChildTags().get(childPosition).getTagId() : 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = getCheckedView();
            // The CheckedTextView inside item_tag_choice uses the platform id text1.
            holder.childCheckedTextView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            holder.childCheckedTextView.setSingleLine();
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        holder.childCheckedTextView.setText(getChild(groupPosition, childPosition).toString());
        // The child's tag id is stored on the text view so click code can read it back without an
        // index lookup.
        holder.childCheckedTextView.setTag(mcsTags.get(groupPosition).getChildTags().get(childPosition).getTagId());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null child list counts as zero children, which keeps getChild and getChildView from
        // being called for that group.
        return mcsTags.get(groupPosition).getChildTags() != null ? mcsTags.get(groupPosition).getChildTags().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mcsTags.get(groupPosition).getDescription();
    }

    @Override
    public int getGroupCount() {
        return mcsTags.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mcsTags.get(groupPosition).getTagId();
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = getCheckedView();
            holder.groupCheckedTextView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            holder.groupCheckedTextView.setSingleLine();
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        holder.groupCheckedTextView.setText(getGroup(groupPosition).toString());
        holder.groupCheckedTextView.setTag(mcsTags.get(groupPosition).getTagId());
        // The parent passed to a group view is the ExpandableListView itself, so the cast holds.
        ExpandableListView expandableListView = (ExpandableListView) parent;
        // Expanding inside getGroupView makes the list draw again with isExpanded true, so this
        // call runs once per collapsed group rather than on every bind.
        if (!isExpanded) {
            expandableListView.expandGroup(groupPosition);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // True, so group and child ids (the tag ids) are what the list uses to keep rows in place
        // after notifyDataSetChanged.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holders cache the looked-up text view so recycled rows skip findViewById.
     */
    static class GroupViewHolder {
        CheckedTextView groupCheckedTextView;
    }

    static class ChildViewHolder {
        CheckedTextView childCheckedTextView;
    }

}
