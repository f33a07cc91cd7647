/*
 * Lets an agent view and edit a visitor's CRM customer record as a list of fields, and save it
 * back through JXMcsManager.McsService. On create, the activity loads the record on a background
 * task and hands its field list to VisitorAdapter. Each list tap routes the field to an editor:
 * built-in fields by their mapped name, extended fields by their type. The editor is either a
 * dialog in this class or EditCustInfoActivity, which answers through onActivityResult or
 * onNewIntent. Every editor writes its result through setCustomInfoValue into customerInfo's field
 * list, by list position. Saving checks required fields, asks for confirmation and runs saveTask,
 * which posts the whole record.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.adapter.VisitorAdapter;
import com.quavenia.mcs.agentdemo.model.Setting;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.agentdemo.utils.WorldAddress;
import com.quavenia.mcs.entity.JXCRMFieldEntity;
import com.quavenia.mcs.entity.JXCRMFieldOtpionEntity;
import com.quavenia.mcs.entity.JXCustomerInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VisitorInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private ListView visitorInfoListView;
    private VisitorAdapter visitorAdapter;
    private ProgressDialog progressDialog;
    /**
     * Starts as an empty record so the adapter has a field list before the fetch ends.
     * getCustomerInfo replaces it with the fetched record, or with a fresh one when the fetch
     * returns null.
     */
    private JXCustomerInfo customerInfo = new JXCustomerInfo();
    /**
     * username is the "visitor" extra and is the key for both the fetch and the save. visitorName
     * is used only as the nickname of a new record when the server has none.
     */
    private String username,visitorName;

    /**
     * Built-in field ids, 0 to 13, are what convertToNumber returns for the known mapping names.
     * onItemClick and saveCustomerInfo switch on them, and EditCustInfoActivity receives them as
     * "edit_type".
     */
    public static final int NICK_NAME = 0;
    public static final int WECHAT_NAME = 1;
    public static final int SEX = 2;
    public static final int COUNTRY = 3;
    public static final int CITY = 4;

    public static final int MOBILE = 5;
    public static final int EMAIL = 6;
    public static final int ADDRESS = 7;
    public static final int REMARK = 8;
    public static final int COMPANY = 9;

    public static final int PHONE = 10;
    public static final int QQ = 11;
    public static final int CUSTOMER_ID = 12;
    public static final int USER_LEVEL = 13;

    /**
     * Ids for extended fields, chosen by convertToNumber from the field's type rather than its
     * name. Only EXTEND_DATE changes behaviour here: it picks the date picker over the time
     * picker.
     */
    public static final int EXTEND_OTHER = 30;
    public static final int EXTEND_NUMBER = 31;
    public static final int EXTEND_NUMBER_ERIC = 32;
    public static final int EXTEND_DATE = 33;
    public static final int EXTEND_LINK = 34;
    public static final int EXTEND_TIME = 35;
    public static final int EXTEND_CHAINED_DROPLIST = 36;

    /**
     * Editing modes sent to EditCustInfoActivity as the "edit_option" extra. They select
     * single-line, multi-line or a location list.
     */
    public static final int EDIT_SINGLE = 21;
    public static final int EDIT_MUTIL = 22;
    public static final int EDIT_LOCATION_COUNTRY = 23;
    public static final int EDIT_LOCATION_PROVINCE = 24;

    public static final int EDIT_LOCATION_CITY = 25;

    /**
     * Set by showEditDialog each time it runs and read later by the positive button and by
     * showKeyboard. Only the most recent dialog's field is reachable.
     */
    private EditText alertdialogEditText;
    public ListView dropListView;
    public RadioGroup radioGroup;

    @Override
    public void onClick(View v) {
        // The back arrow always reports RESULT_OK, even when nothing was saved, so the caller
        // can't tell from the result whether a save happened.
        switch (v.getId()) {
            case R.id.iv_left:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.tv_right:
                saveCustomerInfo();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        actionbarTitleView.setText(R.string.visitor_info);
        actionbarRightTextView.setText(R.string.save);

        // The action bar views are set before setContentView; they come from BaseActivity and are
        // assumed to exist at this point.
        setContentView(R.layout.activity_visitor_info);
        visitorInfoListView = (ListView) findViewById(R.id.lv_visitor);
        // The adapter is built from the empty record's list first, then repointed by
        // getCustomerInfo once the fetch completes.
        visitorAdapter = new VisitorAdapter(this, customerInfo.getCrmFieldEntitiyList(),visitorInfoListView);
        visitorInfoListView.setAdapter(visitorAdapter);
        visitorInfoListView.setOnItemClickListener(this);
        username = getIntent().getStringExtra("visitor");
        visitorName = getIntent().getStringExtra("visitorName");
        // The fetch runs asynchronously, so the date and time fields below are seeded before any
        // result arrives.
        getCustomerInfo();

        // Seeds the picker fields with the current date and time, so the first date or time dialog
        // opens at "now". Later picks overwrite them, and the next dialog opens at the last picked
        // value.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
    }

    /**
     * Returns false only when str is non-blank and within the limit: 50 characters when shortInfo
     * is true, 100 otherwise. An over-long value also shows the matching toast. For example, a
     * 60-character string passes with shortInfo false but fails with true.
     */
    private boolean checkLengthOver(String str,boolean shortInfo){
        boolean exceed = true;
        if(!CommonUtils.isBlank(str)){
            if(shortInfo && str.length()>50){
                CommonUtils.showToast(this, R.string.length_over_50);
            }else if(!shortInfo && str.length()>100){
                CommonUtils.showToast(this, R.string.length_over_100);
            }else{
                exceed = false;
            }
        }
        return exceed;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row is looked up through the adapter, while editors later write back by the
        // same position into customerInfo's list. The two are assumed to line up index for index.
        JXCRMFieldEntity info = (JXCRMFieldEntity)visitorAdapter.getItem(position);
        int fieldName = convertToNumber(info);
        // isExtend 0 marks a built-in field, dispatched on its mapped constant. Other fields are
        // dispatched on their raw type number.
        if(info.getIsExtend() == 0){
            switch (fieldName) {
                // Customer id and WeChat name have no editor here; tapping them does nothing.
                case CUSTOMER_ID:
                    break;
                case WECHAT_NAME:
                    break;
                case USER_LEVEL:
                    showDropDialog(USER_LEVEL, position, info);
                    break;
                case SEX:
                    showDropDialog(SEX, position, info);
                    break;
                case COUNTRY:
                    start(EDIT_LOCATION_COUNTRY, info.getTitle(), info.getFieldValue(), fieldName, position);
                    break;
                // The province's index in WorldAddress.province is sent as "province_position", so
                // the city editor can offer that province's cities. The request code is the row
                // position, as with start.
                case CITY: // a province must be chosen before the city
                    if(!TextUtils.isEmpty(customerInfo.getProvince())){
                        int proIndex = getProvincePosition(customerInfo.getProvince());
                        startActivityForResult(new Intent(getApplicationContext(),EditCustInfoActivity.class).putExtra("edit_option", EDIT_LOCATION_CITY).putExtra("edit_key", info.getTitle()).putExtra("edit_value", info.getFieldValue()).putExtra("province_position", proIndex),position);
                    }else{
                        CommonUtils.showToast(getApplicationContext(), R.string.please_choice_province_first);
                    }
                    break;
                case REMARK:
                case COMPANY:
                    start(EDIT_MUTIL, info.getTitle(), info.getFieldValue(), fieldName, position);
                    break;
                case ADDRESS:
                    start(EDIT_SINGLE, info.getTitle(), info.getFieldValue(), fieldName, position);
                    break;
                // Any other built-in field, including NICK_NAME, which is also the fallback for
                // unknown mapping names, gets the single-line editor.
                default:
                    start(EDIT_SINGLE, info.getTitle(), info.getFieldValue(), fieldName, position);
                    break;
            }
        }else{
            // Type 0 and types 4 and 5 use the single-line editor; types 10 and 6 use the
            // multi-line one. Type 8 is a radio choice and type 9 a multi-choice. Type 1 is a drop
            // list, and types 2 and 3 are the date and time pickers. Type 7 shows a toast that it
            // can't be edited, and any other type does nothing.
            switch (info.getType()) {
                case 0:
                    start(EDIT_SINGLE, info.getTitle(), info.getFieldValue(), fieldName, position);
                    break;
                case 10:
                    start(EDIT_MUTIL, info.getTitle(), info.getFieldValue(), fieldName, position);
                    break;
                case 8:
                    showRadioDialog(position, info);
                    break;
                case 9:
                    showCheckBoxDialog(position,info);
                    break;
                case 1:
                    showDropDialog(EXTEND_NUMBER, position, info);
                    break;
                // For type 2 fieldName is EXTEND_DATE, so showPickDateDialog shows a date picker.
                // For type 3 it is EXTEND_TIME, which falls to the time picker.
                case 2:
                    showPickDateDialog(fieldName,position,info);
                    break;
                case 3:
                    showPickDateDialog(fieldName, position, info);
                    break;
                case 6:
                    start(EDIT_MUTIL, info.getTitle(), info.getFieldValue(), fieldName, position);
                    break;
                case 4:
                    start(EDIT_SINGLE, info.getTitle(), info.getFieldValue(), fieldName, position);
                    break;
                case 5:
                    start(EDIT_SINGLE, info.getTitle(), info.getFieldValue(), fieldName, position);
                    break;
                case 7:
                    CommonUtils.showToast(this, "暂不支持此类型的编辑");
                    break;
            }
        }
    }

    public void getCustomerInfo(){
        // Shows the blocking progress dialog before the request and dismisses it after, whatever
        // the outcome. customerInfo is reassigned on the worker thread, and the adapter is
        // repointed on the UI thread in onPostExecute.
        new AsyncTask<Void,Void,Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    customerInfo = JXMcsManager.McsService.getInstance().getCustomerInfo(username);
                } catch (JXException e) {
                    e.printStackTrace();
                    // A JXException leaves customerInfo as it was before the call, and only the
                    // error toast is shown.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showOrDismissProgress(false);
                if(result){
                    // A null record means the visitor has no stored info: a fresh record carrying
                    // the visitor's name is used, and the adapter keeps its current list.
                    if(customerInfo == null){
                        customerInfo = new JXCustomerInfo();
                        customerInfo.setNickName(visitorName);
                    }else {
                        visitorAdapter.setCustomerInfo(customerInfo);
                        visitorAdapter.reSetData(customerInfo.getCrmFieldEntitiyList());
                    }
                }else{
                    CommonUtils.showToast(getApplicationContext(), R.string.get_visitorinfo_error);
                }
            }

            @Override
            protected void onPreExecute() {
                showOrDismissProgress(true);
            }

        }.execute();
    }

    /**
     * Maps the field's mapping name to a built-in constant by exact string match. Names beginning
     * with "EXTEND" map by type: 4 gives EXTEND_NUMBER, 5 EXTEND_NUMBER_ERIC, 2 EXTEND_DATE, 6
     * EXTEND_LINK, 3 EXTEND_TIME, 7 EXTEND_CHAINED_DROPLIST, and any other type EXTEND_OTHER. Any
     * other unmatched name keeps the starting value NICK_NAME (0). For example, "EXTEND_5" with
     * type 2 returns 33.
     */
    public static int convertToNumber(JXCRMFieldEntity info){
        int fieldName = NICK_NAME;
        String fields = info.getMappingFieldName();
        if(fields.equals("CUSTOMER_ID")) {
            fieldName = CUSTOMER_ID;
        }else if(fields.equals("NICK_NAME")){
            fieldName = NICK_NAME;
        }else if(fields.equals("WECHAT_NAME")){
            fieldName = WECHAT_NAME;
        }else if(fields.equals("QQ")){
            fieldName = QQ;
        }else if(fields.equals("EMAIL")){
            fieldName = EMAIL;
        }else if(fields.equals("COMPANY")){
            fieldName = COMPANY;
        }else if(fields.equals("REMARK")){
            fieldName = REMARK;
        }else if(fields.equals("ADDRESS")){
            fieldName = ADDRESS;
        }else if(fields.equals("SEX")){
            fieldName = SEX;
        }else if(fields.equals("COUNTRY")){
            fieldName = COUNTRY;
        }else if(fields.equals("CITY")){
            fieldName = CITY;
        }else if(fields.equals("MOBILE")){
            fieldName = MOBILE;
        }else if(fields.equals("PHONE")){
            fieldName = PHONE;
        }else if(fields.equals("USER_LEVEL")){
            fieldName = USER_LEVEL;
        }else if(fields.startsWith("EXTEND")){
            // A switch does not depend on where its default label sits, so listing the default
            // first still only catches types without their own case.
            switch (info.getType()) {
                default:
                    fieldName = EXTEND_OTHER;
                    break;
                case 4:
                    fieldName = EXTEND_NUMBER;
                    break;
                case 5:
                    fieldName = EXTEND_NUMBER_ERIC;
                    break;
                case 2:
                    fieldName = EXTEND_DATE;
                    break;
                case 6:
                    fieldName = EXTEND_LINK;
                    break;
                case 3:
                    fieldName = EXTEND_TIME;
                    break;
                case 7:
                    fieldName = EXTEND_CHAINED_DROPLIST;
                    break;
            }
        }
        return fieldName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @SuppressLint("InflateParams")
    public void showEditDialog(final Setting setting,final int position){
        LayoutInflater inflater = LayoutInflater.from(this);
        final View contentView = inflater.inflate(R.layout.alert_dialog_text_entry,null);
        alertdialogEditText = (EditText)contentView.findViewById(R.id.edt_muc_dialog_text);
        AlertDialog.Builder customizeDialog = new AlertDialog.Builder(this).setView(contentView);
        alertdialogEditText.setText(setting.value);
        // Places the cursor after the existing text, so typing appends rather than inserting at
        // the start.
        if(!TextUtils.isEmpty(setting.value)){
            alertdialogEditText.setSelection(setting.value.length());
        }
        customizeDialog.setTitle(setting.key);
        customizeDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                String result = alertdialogEditText.getText().toString();
                setCustomInfoValue(result, position);
            }
        });
        customizeDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        customizeDialog.create().show();
        // A one-shot Timer asks for the keyboard on the UI thread 200 ms after the dialog is shown,
        // not in the same call.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                });
            }
        }, 200);
    }

    /**
     * Focus is requested explicitly before showSoftInput, because the input method only opens for
     * a view that holds focus. Nothing happens if no edit dialog has been built yet.
     */
    public void showKeyboard(){
        if(alertdialogEditText != null){
            alertdialogEditText.setFocusable(true);
            alertdialogEditText.setFocusableInTouchMode(true);
            alertdialogEditText.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)alertdialogEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(alertdialogEditText, 0);
        }
    }

    /**
     * 保存用户信息
     */
    public void saveCustomerInfo(){
        // Scans every field and stops at the first required field with an empty value, logging its
        // mapped id. WECHAT_NAME is the only required field allowed to stay empty.
        boolean goodField = true;
        for(int i=0; i<customerInfo.getCrmFieldEntitiyList().size(); i++){
            JXCRMFieldEntity jxcrmFieldEntity = customerInfo.getCrmFieldEntitiyList().get(i);
            if(TextUtils.isEmpty(jxcrmFieldEntity.getFieldValue()) && jxcrmFieldEntity.getRequired() == 1){
                int fieldName = convertToNumber(jxcrmFieldEntity);
                if(fieldName != WECHAT_NAME){
                    JXLog.e( "empty field = " + fieldName);
                    goodField = false;
                    break;
                }
            }
        }

        // The upload only starts after the user confirms. saveTask shows its own progress dialog
        // while it runs.
        if(goodField){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.confirm_save_custinfo);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new saveTask().execute();
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.create().show();

        }else{
            CommonUtils.showToast(this, R.string.require_fields_are_empty);
        }
    }

    /**
     * position indexes customerInfo's field list directly and must be inside it. The adapter is
     * then told to redraw, so the new value shows at once.
     */
    public void setCustomInfoValue(String value, int position){
        customerInfo.getCrmFieldEntitiyList().get(position).setFieldValue(value);
        visitorAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    public void showCheckBoxDialog(final int position,final JXCRMFieldEntity jxcrmFieldEntity){
        String propertyName = jxcrmFieldEntity.getTitle();
        final List<JXCRMFieldOtpionEntity> optionEntityList = jxcrmFieldEntity.getFieldOptions();

        String crmFieldTitle = jxcrmFieldEntity.getTitle();
        String[] customOptionList = new String[optionEntityList.size()];
        final int[] customValuesList = new int[optionEntityList.size()];
        for(int i=0; i<optionEntityList.size(); i++){
            customOptionList[i] = optionEntityList.get(i).getOptionText();
            customValuesList[i] = optionEntityList.get(i).getOptionValue();
        }

        final boolean[] checkedItems = new boolean[optionEntityList.size()];

        // the stored value is a comma separated list of checked option values
        String[] defaultItemsValue = jxcrmFieldEntity.getFieldValue().split(",");
        for(int i=0; i<optionEntityList.size(); i++){
            checkedItems[i] = false;
        }

        // Parsing happens inside one try, so the first non-numeric entry stops the matching; boxes
        // matched up to that point stay checked, and the rest stay unchecked.
        try{
            for(int j=0; j<optionEntityList.size();j++){
                for(int i=0; i<defaultItemsValue.length; i++){
                    if(optionEntityList.get(j).getOptionValue() == Integer.parseInt(defaultItemsValue[i])){
                        checkedItems[j] = true;
                    }
                }
            }
        }catch(Exception e){
            JXLog.e( "visitorinfo activity , get default checked items execption");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);  //先得到构造器
        builder.setTitle(crmFieldTitle); //设置标题
        // The same checkedItems array seeds the dialog and is updated by each click, so Confirm
        // reads the final state. Cancel leaves the stored value untouched.
        builder.setMultiChoiceItems(customOptionList, checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        if(isChecked){
                            checkedItems[which] = true;
                        }else{
                            checkedItems[which] = false;
                        }
                    }
                });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                StringBuffer buff = new StringBuffer();
                for(int i=0; i<checkedItems.length; i++){
                    if(checkedItems[i]){
                        buff.append(optionEntityList.get(i).getOptionValue()).append(",");
                    }
                }
                // The loop leaves a trailing comma, as in "2,5,"; it is trimmed to "2,5". With
                // nothing checked the value saved is the empty string.
                String checkedValues = buff.toString();
                if(!TextUtils.isEmpty(checkedValues)){
                    checkedValues = checkedValues.substring(0,checkedValues.length()-1);
                }
                setCustomInfoValue(checkedValues, position);
                actionbarRightTextView.setVisibility(View.VISIBLE);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Returns the list index of the first field whose mapped constant equals source. onNewIntent
     * uses it to find the COUNTRY and CITY rows.
     */
    public int getPosition(int source){
        int proIndex = 1;
        for(int i=0; i<customerInfo.getCrmFieldEntitiyList().size(); i++){
            int target = convertToNumber(customerInfo.getCrmFieldEntitiyList().get(i));
            if(target == source){
                proIndex = i;
                break;
            }
        }
        return proIndex;
    }

    /**
     * Shared between the radio dialog's item listener and its Confirm button. Each showRadioDialog
     * call resets it to the preselected index.
     */
    int radioValue;
    @SuppressWarnings("deprecation")
    public void showRadioDialog(final int position, final JXCRMFieldEntity jxcrmFieldEntity){
        String propertyName = jxcrmFieldEntity.getTitle();
        final List<JXCRMFieldOtpionEntity> optionEntityList = jxcrmFieldEntity.getFieldOptions();

        String crmFieldTitle = jxcrmFieldEntity.getTitle();
        String[] customOptionList = new String[optionEntityList.size()];
        int crmFieldValue = 0;
        // An empty stored value counts as 0.
        if( !TextUtils.isEmpty(jxcrmFieldEntity.getFieldValue())){
            crmFieldValue = Integer.parseInt(jxcrmFieldEntity.getFieldValue());
        }
        boolean valueFound = true;

        // If the stored number equals none of the option values, the preselected entry falls back
        // to 0. The number is then used as the list index to check.
        for(int i=0; i<optionEntityList.size(); i++){
            customOptionList[i] = optionEntityList.get(i).getOptionText();
            if(crmFieldValue == optionEntityList.get(i).getOptionValue()){
                valueFound = false;
            }
        }

        if(valueFound){
            crmFieldValue = 0;
        }
        radioValue = crmFieldValue;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(crmFieldTitle);
        builder.setSingleChoiceItems(customOptionList, crmFieldValue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        radioValue = which;
                    }
                });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The saved value is the checked list index as text, not the option's
                // getOptionValue(). radioValue starts at the preselected index, so confirming
                // without a click keeps the shown value.
                String newValue = Integer.toString(radioValue);
                setCustomInfoValue(newValue, position);
                actionbarRightTextView.setVisibility(View.VISIBLE);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * A tap stores the choice and closes the list at once, since item lists dismiss on click; no
     * confirm button is needed.
     */
    @SuppressWarnings("deprecation")
    public void showDropDialog(final int catalogType,final int position,final JXCRMFieldEntity jxcrmFieldEntity){
        String propertyName = jxcrmFieldEntity.getTitle();
        final List<JXCRMFieldOtpionEntity> optionEntityList = jxcrmFieldEntity.getFieldOptions();

        String crmFieldTitle = jxcrmFieldEntity.getTitle();
        String[] customOptionList = new String[optionEntityList.size()];
        for(int i=0; i<optionEntityList.size(); i++){
            customOptionList[i] = optionEntityList.get(i).getOptionText();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(crmFieldTitle);
        builder.setItems(customOptionList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newValue;
                // sex values start at 1, other drop lists store the index
                if(catalogType == SEX){
                    newValue = Integer.toString(which+1);
                    setCustomInfoValue(newValue, position);
                }else{
                    newValue = Integer.toString(which);
                    setCustomInfoValue(newValue, position);
                }
                actionbarRightTextView.setVisibility(View.VISIBLE);
            }
        });
        builder.create().show();
    }

    /**
     * get the index of the province in WorldAddress.province, 0 if not found
     */
    public int getProvincePosition(String province){
        String[] provinceList = WorldAddress.province;
        int retVal = 0;
        for(int i=0; i<provinceList.length; i++){
            if(province.equals(provinceList[i])){
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    /**
     * The dialog is created once, reused afterwards, and can't be cancelled, so the screen stays
     * blocked until the task ends. Dismissing before it exists does nothing.
     */
    private void showOrDismissProgress(boolean show){
        if(show){
            if(progressDialog == null){
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }else if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        }else{
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Posts the whole customerInfo for username on a worker thread. errorCode keeps the
     * JXException code for onPostExecute to choose the toast.
     */
    class saveTask extends AsyncTask<Void,Void,Boolean>{

        int errorCode = 0;
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Boolean ret = JXMcsManager.McsService.getInstance().saveCustomInfo(customerInfo, username);
                return ret;
            } catch (JXException e) {
                errorCode = e.getErrorCode();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showOrDismissProgress(false);
            // On success the save text is hidden until the next edit, and the caller will get
            // RESULT_OK. The visitor's nickname is also handed to DemoHelper under username.
            if(result){
                actionbarRightTextView.setVisibility(View.INVISIBLE);
                CommonUtils.showToast(VisitorInfoActivity.this, R.string.save_cust_info_success);
                VisitorInfoActivity.this.setResult(RESULT_OK);
                DemoHelper.getInstance().addNickname(username, customerInfo.getNickName());
            }else{
                // Error 403 gets its own message that the customer number already exists. Any
                // other failure, or a false return, gets the generic failure toast.
                if(errorCode==403){
                    CommonUtils.showToast(VisitorInfoActivity.this, R.string.customer_nubmer_has_exist);
                }else{
                    CommonUtils.showToast(VisitorInfoActivity.this, R.string.save_cust_info_failed);
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            showOrDismissProgress(true);
            super.onPreExecute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 carries an edited value. The request code is the row position passed
        // in start or in the CITY case, so it names the row to update. Any other result code
        // changes nothing.
        switch (resultCode) {
            case 1:
                String result = data.getStringExtra("edited_value");
                setCustomInfoValue(result, requestCode);
                actionbarRightTextView.setVisibility(View.VISIBLE);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last picked date and time, seeded in onCreate. Month is zero-based, as in Calendar and
     * DatePicker.
     */
    int mYear,mMonth,mDay;
    int mHour,mMinute;

    public void showPickDateDialog(final int pickType,final int position,final JXCRMFieldEntity jxcrmFieldEntity){
        // Only EXTEND_DATE opens the date picker; any other pickType opens a 24-hour time picker.
        if(pickType == EXTEND_DATE){
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;

                    StringBuffer buffer = new StringBuffer();
                    // The month gets 1 added because DatePicker months start at 0. For example,
                    // month index 0 and day 7 are stored as "<year>-1-7", with no zero padding.
                    buffer.append(year).append("-").append(monthOfYear + 1).append("-").append(dayOfMonth);
                    setCustomInfoValue(buffer.toString(), position);
                    actionbarRightTextView.setVisibility(View.VISIBLE);
                }
            }, mYear, mMonth, mDay).show();
        }else{
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    mHour = hourOfDay;
                    mMinute = minute;

                    StringBuffer buffer = new StringBuffer();
                    // Seconds are always written as 0, with no padding: 9 hours 5 minutes becomes
                    // "9:5:0".
                    buffer.append(hourOfDay).append(":").append(minute).append(":").append(0);
                    setCustomInfoValue(buffer.toString(), position);
                    actionbarRightTextView.setVisibility(View.VISIBLE);
                }
            }, mHour,mMinute,true).show();
        }
    }

    /**
     * Opens EditCustInfoActivity for one value. requestCode is the row position, which
     * onActivityResult later uses to write the edited value back into the same row.
     */
    public void start(int action,String editKey,String value,int editType,int requestCode){
        startActivityForResult(new Intent(getApplicationContext(),EditCustInfoActivity.class).putExtra("edit_option", action).putExtra("edit_key", editKey).putExtra("edit_value", value).putExtra("edit_type", editType),requestCode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Country and province come back in a new intent to this activity, not through
        // onActivityResult. The province is stored on the record itself, while the country goes
        // into the COUNTRY row.
        String value = intent.getStringExtra("country_value");
        String pro = intent.getStringExtra("province_value");
        // A changed province clears the CITY row, because the old city may not belong to the new
        // province. Picking the same province again keeps the city.
        if(!pro.equals(customerInfo.getProvince())){
            setCustomInfoValue("", getPosition(CITY));
        }
        customerInfo.setProvince(pro);
        setCustomInfoValue(value, getPosition(COUNTRY));
        actionbarRightTextView.setVisibility(View.VISIBLE);
        super.onNewIntent(intent);
    }

}
