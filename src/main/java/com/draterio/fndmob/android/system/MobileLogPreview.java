/*
 * Shows the title and message of one mobile log entry, read from the local mm_mobile_log table by
 * the log id kept in the public cache under "logId". onCreate sets the layout, the next activity
 * and the view fields. onStart relabels the next button as Back and fills the form. Pressing Back
 * opens the log list and finishes this screen.
 */
package com.draterio.fndmob.android.system;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;

import java.util.Hashtable;

public class MobileLogPreview extends IfsActivity implements View.OnClickListener
{
	private Button mBackButton;
	private TextView mTitle;
	private TextView mMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_log_preview);
		// Target of the Back button; onNextAction opens it and finishes this activity, so the
		// preview is not kept on the back stack.
		nextActivity = MobileLogList.class;
		initializeLayout();
	}

	@SuppressLint("ParserError")
	private void initializeLayout() {
		mLayout = (ViewGroup) findViewById(R.id.table_layout);
		mBackButton = (Button) findViewById(R.id.next);
		mTitle = (TextView) findViewById(R.id.mobile_log_titile);
		mMessage = (TextView) findViewById(R.id.mobile_log_message);
	}
	
    @Override
    public void onStart()
    {
        super.onStart();

        //Turn on the command buttons with the back button
		setupCommandButtons(6);
		Button back = (Button) findViewById(R.id.next);
		back.setText("Back");
		
		// Runs on every start, so the fields show whichever log id is cached when the screen
		// becomes visible.
		populateForm();
    }
    
    @Override
	protected void setListeners() {
		mBackButton.setOnClickListener(this);
	}    
    
	private void populateForm(){
		try
		{
			String logId = MetrixPublicCache.instance.getItem("logId").toString();
			Hashtable<String, String> logDetail = MetrixDatabaseManager.getFieldStringValues("mm_mobile_log", new String[]{"title", "message"}, "log_id='"+logId+"'");
			
			MetrixControlAssistant.setValue(mTitle, logDetail.get("title"));
			MetrixControlAssistant.setValue(mMessage, logDetail.get("message"));
		}
		catch (Exception e)
		{
			// Any failure in the lookup is only printed, and the title and message views keep
			// their previous text.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.next)
		{
			onNextAction();
		}
		else
		{
			super.onClick(v);
		}
	}
	
	private void onNextAction(){
		MetrixActivityHelper.startNewActivityAndFinish(this, nextActivity);
	}
}
