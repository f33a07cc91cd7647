/*
 * Lists knowledge-base entries as an expandable list. Each group shows a question and, while
 * collapsed, a text-only preview of its HTML answer; its single child shows the full answer as
 * HTML with inline images. Images are fetched by Glide through an Html.ImageGetter and kept in
 * drawabelCache by URL, and when one arrives notifyDataSetChanged re-renders the child so the
 * cached image is used. Tapping a group opens KnowledgeDetailActivity when the host is
 * KnowledgeActivity, and a registered OnUseKnowledge gets the answer with images replaced by a
 * placeholder.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.ui.KnowledgeActivity;
import com.quavenia.mcs.agentdemo.ui.KnowledgeDetailActivity;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.entity.JXKnowledge;

import java.util.List;

public class KnowledgeLibraryAdapter extends BaseExpandableListAdapter {

    /**
     * Matches a whole img tag, stopping at its first '>', so "a<img src=x>b" becomes "a[ 图片 ]b"
     * after replaceAll.
     */
    public static final String IMG_REG = "<img (.*?)[^>]*?>";

    /**
     * Matches only img tags whose first attribute is title=.
     */
    public static final String IMG_TITLE = "<img title=(.*?)[^>]*?>";

    private Context context;

    private LayoutInflater inflater;

    /**
     * Loaded image drawables, keyed by absolute image URL; filled by MyImageGetter and emptied by
     * resetResource.
     */
    public ArrayMap<String, GlideBitmapDrawable> drawabelCache = new ArrayMap<>();

    /**
     * Emptied together with drawabelCache in resetResource.
     */
    ArrayMap<String, MyImageGetter> imageTagCacheArray = new ArrayMap<>();

    private List<JXKnowledge> knowledgeList;

    /**
     * Receiver for the use button; null until setOnUseKnowledge is called, and clicks are ignored
     * while it is null.
     */
    private OnUseKnowledge knowledge;

    private int mScreenWidth;

    /**
     * Three quarters of the screen width, for example 1080 px gives 810 px; passed as both size
     * limits when images are scaled.
     */
    private int maxWith;

    /**
     * The context is cast to Activity to read the display metrics, so it must be an Activity.
     */
    public KnowledgeLibraryAdapter(Context context, List<JXKnowledge> list) {
        if (context != null) {
            this.context = context;
            this.knowledgeList = list;
            inflater = LayoutInflater.from(this.context);

            // Screen width is read once here; maxWith and the 480 px check in MyImageGetter both
            // depend on it.
            DisplayMetrics outMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay()
                    .getMetrics(outMetrics);
            mScreenWidth = outMetrics.widthPixels;
            maxWith=mScreenWidth*3/4;
        }
    }

    /**
     * Appends to the current list, or adopts the given list object itself when none is held yet.
     */
    public void addRefresh(List<JXKnowledge> lists) {
        if(knowledgeList==null){
            knowledgeList=lists;
        }else{
            knowledgeList.addAll(lists);
        }
        notifyDataSetChanged();
    }

    /**
     * Children are not exposed as objects; getChildView reads the answer straight from
     * knowledgeList.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.knowledge_child_item, null);
            holder.allAnswerTextView = (TextView) convertView.findViewById(R.id.tv_all_answer);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // A new MyImageGetter is made on each bind; Html.fromHtml calls its getDrawable for every
        // img tag in the answer.
        holder.allAnswerTextView.setText(Html.fromHtml(knowledgeList.get(groupPosition).getAnswer(), new MyImageGetter(), null));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Exactly one child per group: the full answer.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // A null list counts as no groups.
        return knowledgeList != null ? knowledgeList.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Uses the position as the id; with hasStableIds true, ids move with the rows whenever the
        // list is reordered or refilled.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.knowledge_parent_item, null);
            holder = new ViewHolder();
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_root);
            holder.questionTextView = (TextView) convertView.findViewById(R.id.tv_question);
            holder.partAnswerTextView = (TextView) convertView.findViewById(R.id.tv_answer);
            holder.useButton = (TextView) convertView.findViewById(R.id.tv_use_answer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.questionTextView.setText(knowledgeList.get(groupPosition).getQuestion());
        // When the group is open, the child already shows the full answer, so the preview is
        // hidden.
        if (isExpanded) {
            holder.partAnswerTextView.setVisibility(View.GONE);
        } else {
            holder.partAnswerTextView.setVisibility(View.VISIBLE);
            // Image tags become a text placeholder, and fromHtml runs without an image getter, so
            // the preview never starts an image load.
            String partAnswer = knowledgeList.get(groupPosition).getAnswer().replaceAll(IMG_REG,"[ 图片 ]");
            holder.partAnswerTextView.setText(Html.fromHtml(partAnswer));
        }
        // The listener is set again on every bind so a recycled row opens the entry at its current
        // groupPosition.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a KnowledgeActivity host opens the detail screen, passing the answer and
                // question as extras and starting it for a result.
                if(context instanceof  KnowledgeActivity){
                    ((Activity)context).startActivityForResult(new Intent(context, KnowledgeDetailActivity.class)
                                    .putExtra("answer", knowledgeList.get(groupPosition).getAnswer())
                                    .putExtra("question", knowledgeList.get(groupPosition).getQuestion()),
                            5);
                }
            }
        });
        // The use button is kept INVISIBLE, which still reserves its space in the row.
        holder.useButton.setVisibility(View.INVISIBLE);
        holder.useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (knowledge != null) {
                    // The listener receives the raw answer HTML with each img tag turned into the
                    // placeholder text.
                    String answer = knowledgeList.get(groupPosition).getAnswer().replaceAll(IMG_REG,"[ 图片 ]");
                    knowledge.onUse(answer);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the contents of the held list in place, or adopts the given list object when none
     * is held yet; the view is notified either way.
     */
    public void refresh(List<JXKnowledge> item){
        if(knowledgeList==null){
            knowledgeList=item;
        }else{
            knowledgeList.clear();
            knowledgeList.addAll(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties both caches, so images are fetched again on the next render.
     */
    public void resetResource(){
        if (drawabelCache != null)
            drawabelCache.clear();
        if (imageTagCacheArray != null)
            imageTagCacheArray.clear();
    }

    public void setOnUseKnowledge(OnUseKnowledge knowledge) {
        this.knowledge = knowledge;
    }

    public static class ViewHolder {
        public RelativeLayout rootLayout;
        public TextView questionTextView;
        public TextView partAnswerTextView;
        public TextView useButton;
    }

    public static class ChildViewHolder {
        TextView allAnswerTextView;
    }

    public interface OnUseKnowledge {
        void onUse(String answer);
    }

    /**
     * Resolves img sources for Html.fromHtml: it returns a cached drawable when there is one, and
     * otherwise starts an async Glide load and returns null for this pass.
     */
    private class MyImageGetter implements Html.ImageGetter {


        public GlideBitmapDrawable mDrawable;

        @Override
        public Drawable getDrawable(String source) {
            // A source not starting with "http" is treated as a path on a fixed host; sources
            // starting with "http" or "https" are used as given.
            if (!source.startsWith("http")) {
                source = "http://faq-host.example" + source;
            }
            // The cache is keyed by the full URL built above, so relative and absolute forms of
            // one image share one entry.
            mDrawable = drawabelCache.get(source);
            if (mDrawable == null) {
                // A final copy of the URL is needed so the callback can use it as the cache key.
                final String url=source;
                Glide.with(context).load(source).asBitmap().fitCenter().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        GlideBitmapDrawable drawable = new GlideBitmapDrawable(context.getResources(),resource);
                        // 屏幕宽度等于480时，显示的图片为原来 1/2
                        int value = CommonUtils.calculateInSampleSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), maxWith, maxWith);
                        // The divisor from CommonUtils is computed against a maxWith square; on
                        // 480 px-wide screens it is forced to 2.
                        if (mScreenWidth == 480) {
                            value = 2;
                        }
                        // Bounds are the intrinsic size divided by the divisor, for example
                        // 800x600 with a divisor of 2 gives 400x300.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth()
                                / value, drawable.getIntrinsicHeight() / value);

                        // 把这个图片缓存起来
                        drawabelCache.put(url, drawable);
                        // Redrawing makes getChildView call fromHtml again, and this time
                        // getDrawable finds the image in the cache.
                        notifyDataSetChanged();
                    }
                });
            }
            // Null on the first pass for an uncached image, and the cached drawable on later
            // passes.
            return mDrawable;
        }
    }
}
