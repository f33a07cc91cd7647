/*
 * Offers two choices for where to transfer a chat session: one agent or a work group. It then
 * opens TransferActivity for a result, passing the session ID and a mode number. The two rows are
 * JXWorkgroup objects that carry only a display name, and tapping one calls onEnter. A RESULT_OK
 * coming back closes this screen too, so a finished transfer returns straight to the caller.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.adapter.WorkGroupAdapter;
import com.quavenia.mcs.entity.JXWorkgroup;

import java.util.ArrayList;
import java.util.List;

public class SelectTransferActivity extends BaseActivity implements WorkGroupAdapter.OnEnterGroupListener{
	
	/**
	 * Request code that onActivityResult matches to recognise TransferActivity's reply.
	 */
	public static final int TRANSFER_FINISH_REQUEST = 1101;
	private ListView selectListView;
	private WorkGroupAdapter adapter;
	private String sessionID;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result leaves this screen open so another target can be picked. Going back
		// from TransferActivity without setResult gives this.
		if(resultCode != RESULT_CANCELED){
			if(requestCode == TRANSFER_FINISH_REQUEST){
				if(resultCode == RESULT_OK){//转接成功
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_left) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		actionbarTitleView.setText(R.string.transfer_session);
		actionbarLeftView.setVisibility(View.VISIBLE);
		actionbarLeftView.setImageResource(R.drawable.ic_back_arrow);
		setContentView(R.layout.activity_select_transfer);
		// Passed through unchanged to TransferActivity, and may be null if the caller left it out.
		sessionID = getIntent().getStringExtra("sessionID");
		selectListView = (ListView) findViewById(R.id.lv_select);

		// These rows are not real work groups. Only the display name is set, and onEnter tells
		// them apart by that text alone.
		List<JXWorkgroup> list = new ArrayList<JXWorkgroup>();
		JXWorkgroup w1 = new JXWorkgroup();
		w1.setDisplayName(getString(R.string.transfer_session_user));
		JXWorkgroup w2 = new JXWorkgroup();
		w2.setDisplayName(getString(R.string.transfer_session_group));
		list.add(w1);
		list.add(w2);
		adapter = new WorkGroupAdapter(this,list);
        adapter.setOnEnterGroupListener(this);
		selectListView.setItemsCanFocus(false);
		selectListView.setAdapter(adapter);
	}
	
	

    @Override
    public void onEnter(JXWorkgroup workGroup) {
        // Matching uses the localized string. Any row whose name differs from
        // transfer_session_user, including a null name, takes the work-group route with type 3.
        if(getString(R.string.transfer_session_user).equals(workGroup.getDisplayName())){
            startActivityForResult(new Intent(this, TransferActivity.class).putExtra("sessionID", sessionID).putExtra("transferType", 4),TRANSFER_FINISH_REQUEST);
           

        }else {
            startActivityForResult(new Intent(this, TransferActivity.class).putExtra("sessionID", sessionID).putExtra("transferType", 3),TRANSFER_FINISH_REQUEST);
        }
    }
}
