/*
 * Shows one field's text in a full-screen multi-line editor whose layout is built in code, not
 * inflated. The caller's extras give the title, start text and length limit, and Save echoes the
 * table and column names back with the edited text. When barcode scanning is on, a scan result is
 * inserted at the cursor through onActivityResult.
 */
package com.draterio.fndmob.android.system;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.assistants.MetrixBarcodeAssistant;
import com.dorravo.architecture.utilities.MetrixBarcodeScanResult;

/**
 * Edits one field's long text in a screen of its own. It takes table_name, column_name,
 * column_value, max_length, friendly_name and SHOW_BARCODE_LAYOUT, and on Save returns RESULT_OK
 * with table_name, column_name and the edited column_value.
 */
public class FullTextEdit extends AppCompatActivity {

	private EditText mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent input = getIntent();
		setTitle(input.getStringExtra("friendly_name"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mText = new EditText(this);
		// The editor carries the column_value id, so the text's view state is saved and restored
		// under it.
		mText.setId(R.id.column_value);
		mText.setGravity(Gravity.TOP);
		mText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// A missing or zero max_length leaves the text without a length limit.
		int maxLength = input.getIntExtra("max_length", 0);
		if (maxLength > 0)
			mText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		mText.setText(input.getStringExtra("column_value"));
		// Height 0 with weight 1 lets the editor fill all the height the button row leaves.
		layout.addView(mText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		Button save = new Button(this);
		save.setId(R.id.save);
		save.setText(R.string.Save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// The table and column names go back unchanged, so the caller can tell which field
				// the edited value belongs to.
				result.putExtra("table_name", input.getStringExtra("table_name"));
				result.putExtra("column_name", input.getStringExtra("column_name"));
				result.putExtra("column_value", mText.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		buttons.addView(save);
		Button cancel = new Button(this);
		cancel.setId(R.id.cancel);
		cancel.setText(R.string.Cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns no data, so the caller keeps its old value.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel);
		// The scan button is added only when the caller asks for it; the extra defaults to false.
		if (input.getBooleanExtra("SHOW_BARCODE_LAYOUT", false)) {
			Button scan = new Button(this);
			scan.setText(R.string.ScanBarcode);
			scan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The scanner's answer comes back to this activity through onActivityResult.
					new MetrixBarcodeAssistant(FullTextEdit.this).initiateScan();
				}
			});
			buttons.addView(scan);
		}
		layout.addView(buttons);
		setContentView(layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result that does not parse as a scan yields null, and then the text is left unchanged.
		MetrixBarcodeScanResult scan = MetrixBarcodeAssistant.parseActivityResult(requestCode, resultCode, data);
		// The scanned contents go in at the selection start, so a typed text around the cursor is
		// kept.
		if (scan != null)
			mText.getText().insert(mText.getSelectionStart(), scan.getContents());
	}
}
