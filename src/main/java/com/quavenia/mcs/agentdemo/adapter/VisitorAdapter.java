/*
 * Renders a visitor's CRM fields as key/value rows, picking one of two row layouts from each
 * field's isExtend flag. getView turns the stored value into display text: a gender code becomes 男
 * or 女, a province row is joined with the province from setCustomerInfo, and extended fields show
 * option text through handlerExtendView. Required empty fields then get a grey placeholder, and a
 * divider marks where extended rows begin. reSetData swaps the field list and redraws.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.ui.VisitorInfoActivity;
import com.quavenia.mcs.entity.JXCRMFieldEntity;
import com.quavenia.mcs.entity.JXCRMFieldOtpionEntity;
import com.quavenia.mcs.entity.JXCustomerInfo;

import java.util.List;

public class VisitorAdapter extends BasicAdapter<JXCRMFieldEntity, ListView> {

    private int type;
    private LayoutInflater inflater;
    /**
     * Row being bound; getView sets it and handlerExtendView reads it, so that method relies on
     * the getView call that invokes it.
     */
    private JXCRMFieldEntity fieldEntity;
    private JXCustomerInfo customerInfo;

    public VisitorAdapter(Context context, List<JXCRMFieldEntity> list, ListView listView) {
        super(context, list, listView);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * isExtend 0 gives type 0 and any other value type 1, matching getViewTypeCount so a recycled
     * view always has the layout its row needs.
     */
    private int getItemViewType(JXCRMFieldEntity entity) {

        return entity.getIsExtend() == 0 ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {

        return getItemViewType(list.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        fieldEntity = list.get(position);
        if (convertView == null) {
            if (fieldEntity.getIsExtend() == 0) {
                convertView = inflater.inflate(R.layout.item_visitor_info, null);
                viewHolder = new ViewHolder();
                viewHolder.keyTextView = (TextView) convertView.findViewById(R.id.tv_key);
                viewHolder.valueTextView = (TextView) convertView.findViewById(R.id.tv_value);

                convertView.setTag(viewHolder);
            } else if (fieldEntity.getIsExtend() == 1) {
                convertView = inflater.inflate(R.layout.item_visitor_customer_info, null);
                viewHolder = new ViewHolder();
                viewHolder.keyTextView = (TextView) convertView.findViewById(R.id.tv_key);
                viewHolder.valueTextView = (TextView) convertView.findViewById(R.id.tv_value);
                viewHolder.div = convertView.findViewById(R.id.div);

                convertView.setTag(viewHolder);
            }

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.keyTextView.setText(fieldEntity.getTitle());
        // Reset first because a recycled row may still carry the grey placeholder color from an
        // earlier required field.
        viewHolder.valueTextView.setTextColor(context.getResources().getColor(R.color.visitor_value));
        viewHolder.valueTextView.setText(fieldEntity.getFieldValue());
        type = VisitorInfoActivity.convertToNumber(fieldEntity);
        if (type == 2) {  // 性别的处理
            int sex; // 1是男，2是女，3是未知
            // A null or non-numeric value becomes 3 and so shows as empty.
            try {
                sex = Integer.parseInt(fieldEntity.getFieldValue());
            } catch (Exception e) {
                sex = 3;
            }
            switch (sex) {
                case 1:
                    viewHolder.valueTextView.setText("男");
                    break;
                case 2:
                    viewHolder.valueTextView.setText("女");
                    break;
                default:
                    viewHolder.valueTextView.setText("");
                    break;
            }
        } else if (type == 3) { // 省份的处理
            // Field value "A" and province "B" give "A B"; with customer info but no province only
            // "A" shows, and without customer info the text is "A " with a trailing space.
            if (customerInfo != null && TextUtils.isEmpty(customerInfo.getProvince())) {
                viewHolder.valueTextView.setText(fieldEntity.getFieldValue());
            } else {
                StringBuffer buffer = new StringBuffer();
                buffer.append(fieldEntity.getFieldValue()).append(" ");
                if (customerInfo != null) {
                    buffer.append(customerInfo.getProvince());
                }
                viewHolder.valueTextView.setText(buffer.toString());
            }
        } else {
            if (fieldEntity.getIsExtend() == 1 || type == 13) { // 需要处理扩展字段的内容显示问题
                handlerExtendView(fieldEntity, viewHolder);
            }
        }

        // Runs after the kind-specific text so it overrides it whenever a required field of any
        // kind but 1 has an empty value.
        if (fieldEntity.getRequired() == 1 && !(type == 1) && TextUtils.isEmpty(fieldEntity.getFieldValue())) {  //必填的逻辑处理
            viewHolder.valueTextView.setText(context.getString(R.string.require_field));
            viewHolder.valueTextView.setTextColor(context.getResources()
                .getColorStateList(R.color.grey200));
        }

        // Only the extended layout has a div; it is visible on the first extended row after a
        // non-extended one and invisible, still taking space, on later extended rows.
        if (fieldEntity.getIsExtend() == 1 && position > 0
            && list.get(position - 1).getIsExtend() == 0) { // 设置分隔线的显示
            viewHolder.div.setVisibility(View.VISIBLE);
        } else if (fieldEntity.getIsExtend() == 1) {
            viewHolder.div.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Kinds 1 and 8 use the parsed value both as an option value and as a list index: value "1"
     * with options valued 0 and 1 shows the second option's text, while a value no option carries,
     * a parse failure (-1) or an out-of-range index leaves the text empty.
     */
    public void handlerExtendView(JXCRMFieldEntity entity, ViewHolder holder) {

        switch (fieldEntity.getType()) {
            case 1: // 单选
            case 8: // 下拉菜单
                holder.valueTextView.setText("");
                if (!TextUtils.isEmpty(fieldEntity.getFieldValue())) {

                    List<JXCRMFieldOtpionEntity> list = fieldEntity.getFieldOptions();
                    int optionValue;
                    boolean bval = true;
                    try {
                         optionValue = Integer.parseInt(fieldEntity.getFieldValue());
                    }catch (Exception e){
                        optionValue = -1;
                    }
                    for (int i = 0; i < list.size(); i++) {
                        if (optionValue == list.get(i).getOptionValue()) {
                            bval = false;
                        }
                    }
                    if (optionValue<=(list.size()-1)&&optionValue >= 0&&!bval) {
                        holder.valueTextView.setText(list.get(optionValue).getOptionText());
                    }
                }

                break;
            case 9: // 多选
                holder.valueTextView.setText("");
                StringBuffer buffer = new StringBuffer();
                List<JXCRMFieldOtpionEntity> list = fieldEntity.getFieldOptions();
                String fieldValue = fieldEntity.getFieldValue();
                if (!TextUtils.isEmpty(fieldValue)) {
                    // Output follows option-list order: "2,1" with options 1→"a" and 2→"b" builds
                    // "a\nb\n". A non-numeric piece throws, ending the scan with the text gathered
                    // so far.
                    String[] valueStr = fieldValue.split(",");
                    try {
                        for (int j = 0; j < list.size(); j++) {
                            for (int i = 0; i < valueStr.length; i++) {
                                if (list.get(j).getOptionValue() == Integer.parseInt(valueStr[i])) {
                                    buffer.append(list.get(j).getOptionText()).append("\n");
                                }
                            }
                        }
                    } catch (Exception e) {
                        JXLog.e("visitor adatper , get display value execption");
                    }
                    if (!TextUtils.isEmpty(buffer.toString())) {
                        // Drops the trailing newline left by the last appended option.
                        holder.valueTextView.setText(buffer.toString().subSequence(0, buffer.toString().length() - 1));
                    }
                }
                break;
        }

    }

    /**
     * Empties the previous list, then keeps the given list itself, not a copy, as the backing
     * list.
     */
    public void reSetData(List<JXCRMFieldEntity> data) {

        if (list != null) {
            list.clear();
        }

        list = data;

        notifyDataSetChanged();

    }

    /**
     * Does not redraw; the province row picks up the new info on its next bind.
     */
    public void setCustomerInfo(JXCustomerInfo customerInfo) {

        this.customerInfo = customerInfo;
    }

    static class ViewHolder {

        public TextView keyTextView, valueTextView;
        public View div;
    }
}
