/*
 * Edits one customer field or picks a location, with the mode chosen by the "edit_option" extra.
 * Option 21 gives a single-line field, 22 a multi-line field, and 23, 24 and 25 give country,
 * province and city lists. The "edit_type" extra sets input type, hints and length caps at start,
 * and checkAndSaveResult later applies length and format checks. In text modes, the watchers turn
 * canSave on when the text changes and off again when it equals the original value. Tapping the
 * finish text then returns "edited_value" with SAVE_RESULT. In location modes, a country tap opens
 * another instance in province mode, a province tap opens VisitorInfoActivity, and a city tap
 * returns the city directly.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.agentdemo.utils.WorldAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EditCustInfoActivity extends BaseActivity {

    private EditText singleEditText;
    private EditText multiEditText;
    private ListView locationListView;
    /**
     * Defaults to 21 (single-line edit) when the extra is missing.
     */
    private int editOption;
    private String edit_key = null;
    private String edit_value = null;
    /**
     * Set only by the text watchers' afterTextChanged, so it stays null until the user types.
     */
    private String edited_value = null;
    private String selectedCountry;
    /**
     * Row index into WorldAddress.city. It is read from the intent only in mode 25 and is 0
     * otherwise.
     */
    private int provincePosition;
    RelativeLayout rootLayout;
    /**
     * Gates checkAndSaveResult. It is true after any edit, unless the text now equals edit_value.
     */
    private boolean canSave = false;
    public static final int SAVE_RESULT = 1;
    /**
     * Defaults to 3, which has no case in either switch, so no input type, cap or format check
     * applies.
     */
    private int editType;

    public static final String REGEX_URL = "((http|ftp|https)://)" +
            "(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))" +
            "(:[0-9]{1,4})*" +
            "(/[a-zA-Z0-9\\&%_\\./-~-]*)?";

    public static final String REGEX_EMAIL = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*$";

    /**
     * A 1 followed by exactly ten digits, eleven in all. "12345678901" passes and "2345678901"
     * fails.
     */
    public static final String REGEX_MOBILE = "^1[\\d]{10}$";

    /**
     * An optional sign, digits with at most one dot, and an optional exponent. "-1.5e3" and "7."
     * pass, while "." and "e5" fail.
     */
    public static final String REGEX_NUMBER = "^[+-]?([0-9]*\\.?[0-9]+|[0-9]+\\.?[0-9]*)([eE][+-]?[0-9]+)?$";

    public static final String REGEX_NUMBER_ERIC = "^[0-9]*$";

    /**
     * One or more characters from the class, so "010-1234" passes and "abc" fails.
     */
    public static final String REGEX_PHONE = "^[\\d|-]+$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cust_info);

        // These fields were filled by initActionBar during super.onCreate, so they must not be
        // touched before that call.
        actionbarTitleView.setText(R.string.edit_cust_info);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        actionbarRightView.setVisibility(View.GONE);
        actionbarRightTextView.setVisibility(View.VISIBLE);
        // Grey marks "finish" as inactive. The watchers switch it to white once the text differs
        // from the original.
        actionbarRightTextView.setTextColor(getResources().getColor(R.color.grey500));   //设置右上角字体颜色
        actionbarRightTextView.setText(R.string.finish);

        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        singleEditText = (EditText) findViewById(R.id.edt_single);
        multiEditText = (EditText) findViewById(R.id.edt_multi);
        locationListView = (ListView) findViewById(R.id.lv_location);

        editOption = getIntent().getIntExtra("edit_option", 21);   //用于判断编辑项的类型
        edit_key = getIntent().getStringExtra("edit_key");
        edit_value = getIntent().getStringExtra("edit_value");

        editType = getIntent().getIntExtra("edit_type", 3);


        // Any other option value sets up no mode at all.
        if (editOption == 21) {

            editOther();

        } else if (editOption == 23 || editOption == 24) {
            //设置定位
            editLocation(editOption);

        } else if (editOption == 22) {
            //多行编辑
            editMultiOption();
        } else if (editOption == 25) {

            // Only city mode needs the province index, since getData uses it to select
            // WorldAddress.city[provincePosition].
            provincePosition = getIntent().getIntExtra("province_position", 0);
            editLocation(editOption);
        }

        // Runs after the mode is set up. setFilters replaces any earlier filters, and some cases
        // touch a field that the current mode keeps hidden.
        switch (editType) {
            case 5:
                singleEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 7:
            case 9:
                multiEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                break;
            case 8:
                int maxLength_content = 255;
                multiEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength_content)});
                break;
            case 10:
                singleEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 31:
                singleEditText.setHint(R.string.please_enter_number);
                break;
            case 32:
                singleEditText.setHint(R.string.please_enter_number_eric);
                break;
            case 34:
                multiEditText.setHint(R.string.please_enter_url);
                int maxLength_url = 255;
                multiEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength_url)});
                break;
            default:
                // Types 30 and above without their own case get a 255-character cap on the field
                // the mode uses. For example, type 33 in option 22 caps multiEditText, while 31
                // and 32 only get hints above.
                if (editType >= 30) {
                    if (editOption == 21) {
                        int maxLength_contend = 255;
                        singleEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength_contend)});
                    } else {
                        multiEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
                    }
                }
                break;
        }


    }

    /**
     * Single-line mode, showing edit_key as the title and edit_value as the text with the cursor
     * at its end.
     */
    public void editOther() {


        actionbarTitleView.setText(edit_key);
        singleEditText.setText(edit_value);   //设置编辑项的值
        if (!TextUtils.isEmpty(edit_value))
            singleEditText.setSelection(edit_value.length());   //定位光标到值的最后一位
        singleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // onTextChanged runs before afterTextChanged for each change, so the flag turns on
                // here and the next callback may turn it off. Example: with the original "abc",
                // typing "d" enables saving, and deleting it again gives "abc", which disables it.
                actionbarRightTextView.setTextColor(getResources().getColor(R.color.white));
                canSave = true;

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                edited_value = singleEditText.getText().toString();
                if (edited_value == null) {
                    edited_value = "";
                } else if (edited_value.equals(edit_value)) {               //与原值相同时不可保存
                    actionbarRightTextView.setTextColor(getResources().getColor(R.color.grey500));
                    canSave = false;
                }
            }
        });

        // showKeyboard runs on the UI thread after 200 ms: views may only be focused there.
        rootLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                showKeyboard();
            }
        }, 200);

    }

    /**
     * Multi-line mode: uses the same watcher logic as editOther, but on multiEditText with a grey
     * background.
     */
    public void editMultiOption() {
        rootLayout.setBackgroundResource(R.color.grey200);
        singleEditText.setVisibility(View.GONE);
        multiEditText.setVisibility(View.VISIBLE);
        actionbarTitleView.setText(edit_key);
        multiEditText.setText(edit_value);
        if (!TextUtils.isEmpty(edit_value))
            multiEditText.setSelection(edit_value.length());
        multiEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                actionbarRightTextView.setTextColor(getResources().getColor(R.color.white));
                canSave = true;

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                edited_value = multiEditText.getText().toString();
                if (edited_value == null) {
                    edited_value = "";
                } else if (edited_value.equals(edit_value)) {
                    actionbarRightTextView.setTextColor(getResources().getColor(R.color.grey500));
                    canSave = false;
                }

            }
        });

        // The same delayed showKeyboard call as in editOther, shared by both text modes.
        rootLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                showKeyboard();
            }
        }, 200);

    }


    /**
     * List mode. The text field and the finish text are hidden, so a choice is made only by
     * tapping a row.
     */
    public void editLocation(final int location_type) {
        rootLayout.setBackgroundResource(R.color.grey200);
        locationListView.setVisibility(View.VISIBLE);
        singleEditText.setVisibility(View.GONE);
        actionbarRightTextView.setVisibility(View.GONE);
        // getData picks the list from the editOption field.
        locationListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getData(location_type)));
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //选择国家后进入省份选择
                if (location_type == 23){

                    // Starts a new instance in province mode and passes the tapped country in
                    // "selected_country". The new instance reads its own extras, so its editType
                    // falls back to 3.
                    startActivity(new Intent(getApplication(), EditCustInfoActivity.class)
                            .putExtra("edit_option", 24)
                            .putExtra("selected_country", WorldAddress.country[position]));

                } else if (location_type == 24){

                    // Reads the country that the country-mode instance put in this instance's
                    // intent.
                    selectedCountry = getIntent().getStringExtra("selected_country");
                    // With FLAG_ACTIVITY_CLEAR_TOP, if VisitorInfoActivity is already in the task,
                    // the activities above it, including these picker screens, are finished. It
                    // then receives the country and province.
                    startActivity(new Intent(getApplication(), VisitorInfoActivity.class)
                            .putExtra("country_value", selectedCountry)
                            .putExtra("province_value", WorldAddress.province[position])
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                }else{
                    // City mode returns the chosen city to the caller the same way the text modes
                    // return typed text.
                    setResult(SAVE_RESULT, new Intent()
                            .putExtra("edited_value", WorldAddress.city[provincePosition][position]));
                    finish();

                }

            }
        });

    }

    /**
     * Copies the array for the current mode: countries for 23, provinces for 24, and otherwise the
     * cities of row provincePosition.
     */
    public List<String> getData(int location_type) {
        List<String> data = new ArrayList<String>();
        String[] locationData;
        if (editOption == 23) {

            locationData = WorldAddress.country;

        } else if (editOption == 24) {

            locationData = WorldAddress.province;

        } else {

            locationData = WorldAddress.city[provincePosition];

        }
        for (int i = 0; i < locationData.length; i++) {
            data.add(locationData[i]);
        }

        return data;
    }

    /**
     * Does nothing unless canSave is true. It first checks the length cap for editType, then the
     * format, and returns early with a toast on the first failure. Example: type 5 with "12345"
     * passes the 50-character cap, fails REGEX_MOBILE, and stays on screen. Empty text skips both
     * checks and is returned as an empty value.
     */
    public void checkAndSaveResult() {
        if (canSave) {
            if (!TextUtils.isEmpty(edited_value)) {
                switch (editType) {
                    case 0:
                        if (edited_value.length() > 30) {
                            CommonUtils.showToast(EditCustInfoActivity.this, R.string.value_over_30);
                            return;

                        }
                        break;
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                        if (edited_value.length() > 50) {
                            CommonUtils.showToast(EditCustInfoActivity.this, R.string.value_over_50);
                            return;

                        }
                        break;
                    default:
                        // Types 30 and above without a listed case share the 255-character limit.
                        // Other unlisted types have no length check.
                        if (editType >= 30)
                            if (edited_value.length() > 255) {
                                CommonUtils.showToast(EditCustInfoActivity.this, R.string.value_over_255);
                                return;
                            }
                        break;
                }
                // Format checks only. Types with no case here, such as 0, 7 or 8, pass after the
                // length check.
                switch (editType) {
                    case 5:
                        if (!isCorrectNum(REGEX_MOBILE, edited_value)) {

                            CommonUtils.showToast(EditCustInfoActivity.this, R.string.mobile_number_incorrect);
                            return;
                        }
                        break;
                    case 6:
                        if (!isCorrectNum(REGEX_EMAIL, edited_value)) {

                            CommonUtils.showToast(EditCustInfoActivity.this, R.string.email_incorrect);
                            return;
                        }
                        break;
                    case 10:
                        if (!isCorrectNum(REGEX_PHONE, edited_value)) {

                            CommonUtils.showToast(EditCustInfoActivity.this, R.string.phone_number_incorrect);
                            return;
                        }
                        break;
                    case 11:
                        if (!isCorrectNum(REGEX_PHONE, edited_value)) {

                            CommonUtils.showToast(EditCustInfoActivity.this, R.string.please_enter_number);
                            return;
                        }
                        break;
                    case 31:
                        if (!isCorrectNum(REGEX_NUMBER, edited_value)) {

                            CommonUtils.showToast(EditCustInfoActivity.this, R.string.please_enter_number);
                            return;
                        }
                        break;
                    case 32:
                        if (!isCorrectNum(REGEX_NUMBER_ERIC, edited_value)) {

                            CommonUtils.showToast(EditCustInfoActivity.this, R.string.please_enter_number_eric);
                            return;
                        }
                        break;
                    case 34:
                        if (!isCorrectNum(REGEX_URL, edited_value)) {

                            CommonUtils.showToast(EditCustInfoActivity.this, R.string.please_enter_url);
                            return;
                        }
                        break;
                }


            }

            // Reached for any non-empty text that passed the checks, and also for empty text.
            setResult(SAVE_RESULT, new Intent().putExtra("edited_value", edited_value));

            finish();
        }
    }

    /**
     * Pattern.matches compiles reg on every call and succeeds only when the whole of in matches.
     */
    public boolean isCorrectNum(String reg, String in) {

        return Pattern.matches(reg, in);

    }

    /**
     * The back arrow finishes without setting a result. Clicks on the other action bar views are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                checkAndSaveResult();
                break;
        }

    }

    /**
     * Focuses and opens the keyboard for each non-null field in turn, single-line first, then
     * multi-line.
     */
    public void showKeyboard() {
        if (singleEditText != null) {
            singleEditText.setFocusable(true);
            singleEditText.setFocusableInTouchMode(true);
            singleEditText.requestFocus();
            ((InputMethodManager) singleEditText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(singleEditText, 0);

        }
        if (multiEditText != null) {
            multiEditText.setFocusable(true);
            multiEditText.setFocusableInTouchMode(true);
            multiEditText.requestFocus();
            ((InputMethodManager) multiEditText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(multiEditText, 0);

        }
    }
}
