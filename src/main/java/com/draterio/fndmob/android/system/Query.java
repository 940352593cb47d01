/*
 * Runs a typed SQL select against the local database and lists up to five columns of the result.
 * It also has buttons to export the database to, or import it from, a copy file in the app's
 * external files folder. onCreate prefills the criteria with "select ". performQuery takes the
 * column names from the text between that prefix and "from", and uses them as keys binding each
 * row to the list item views.
 */
package com.draterio.fndmob.android.system;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.IfsActivity;
import com.draterio.fndmob.android.global.MetrixDatabaseOperator;
import com.dorravo.architecture.assistants.MetrixApplicationAssistant;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.MetrixUIHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


public class Query extends IfsActivity implements View.OnClickListener
{

	private Button mSearchButton;
	private Button mImportButton;
	private Button mExportButton;
	private SimpleAdapter mSimpleAdapter;
	private String[] mFrom;
	private int[] mTo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query);
		mLayout = (ViewGroup) findViewById(R.id.table_layout);
		//Add the select as a default
		EditText search = (EditText) findViewById(R.id.search_criteria);
		if (search != null)
			search.append("select ");
	}

	@Override
	protected void setListeners()
	{
		mSearchButton = (Button) findViewById(R.id.search);
		mSearchButton.setOnClickListener(this);
		
		mImportButton = (Button) findViewById(R.id.dbImport);
		// The import button is shown and wired only when the app metadata flag DemoBuild is true;
		// export is always available.
		if (!MetrixApplicationAssistant.getMetaBooleanValue(this, "DemoBuild"))
        		mImportButton.setVisibility(View.GONE);
		else
			mImportButton.setOnClickListener(this);	
		
		mExportButton = (Button) findViewById(R.id.dbExport);
		mExportButton.setOnClickListener(this);	
		
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem item = menu.findItem(R.id.system_menu_query);
    	
		if (item != null)
		{
			MenuItem queryItem = (MenuItem) item;
			// Hides the menu entry that would open this same screen.
			queryItem.setVisible(false);
		}

    	return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.search)
		{
			performQuery();
		}
		else if (id == R.id.dbExport || id == R.id.dbImport)
		{
			// The copy lives in the app's own folder of external storage, where Export writes it and
			// Import reads it, out of other apps' reach.
			String path = new File(getExternalFilesDir(null), "metrix_copy.sqlite").getPath();
			try {
				// Both operations use the same file. On success the toast shows the path;
				// otherwise it shows the not-found message with the path. An IOException opens an
				// error dialog.
				boolean done = id == R.id.dbExport ? MetrixDatabaseOperator.exportDatabase(path, this)
						: MetrixDatabaseOperator.importDatabase(path, this);
				Toast.makeText(this, done ? path : getString(R.string.FileNotFound, path), Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				MetrixUIHelper.showErrorDialogOnGuiThread(this, e.getMessage());
			}
		}
	}//onClick

	private void performQuery()
	{
		ListView listview = (ListView) findViewById(R.id.listview);
		String theQuery = MetrixControlAssistant.getValue(R.id.search_criteria,mLayout);
		
		if(MetrixStringHelper.isNullOrEmpty(theQuery))
		{
			Toast.makeText(getBaseContext(), "Please provide the SQL statement you wish to run.",Toast.LENGTH_LONG).show();
		}
		else if (!theQuery.contains("from"))
		{
			// The check is case-sensitive, so a statement that uses only "FROM" is rejected with
			// the same message.
			Toast.makeText(getBaseContext(), "Please provide the SQL statement you wish to run.",Toast.LENGTH_LONG).show();
		}
		else
		{
			// Index 7 is the length of the prefilled "select ", so for "select id,name from
			// person" the column text is "id,name ". The split then yields "id" and "name ", with
			// the spaces kept.
			String from = theQuery.substring(7, theQuery.indexOf("from"));
			String[] fromVal = from.split(",");
			mFrom = new String[fromVal.length];

			// Keys pair with view ids by position: one column fills only the description view, and
			// five or more use all five item views.
			for (int i = 0; i < fromVal.length; i++)
				mFrom[i] = fromVal[i];

			// set result fields
			if (mFrom.length == 1)
				mTo = new int[] { R.id.itemdescription };
			else if (mFrom.length == 2)
				mTo = new int[] { R.id.item1, R.id.itemdescription };
			else if (mFrom.length == 3)
				mTo = new int[] { R.id.item1, R.id.itemdescription, R.id.item2 };
			else if (mFrom.length == 4)
				mTo = new int[] { R.id.item1, R.id.itemdescription, R.id.item2, R.id.item3 };
			else
				mTo = new int[] { R.id.item1, R.id.itemdescription, R.id.item2, R.id.item3, R.id.item4 };

			Cursor cursor = null;
			List<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
			try
			{
				// The whole typed text is run as given, not only the parsed column list.
				cursor = MetrixDatabaseManager.rawQuery(theQuery, null);

				// no rows: show an empty list
				if (cursor != null && cursor.moveToFirst())
				{
					while (cursor.isAfterLast() == false)
					{
						HashMap<String, String> item = new HashMap<String, String>();
						// Values are read by position, so the i-th name in the select list labels
						// the i-th result column.
						for (int i = 0; i < mFrom.length; i++)
							item.put(mFrom[i], cursor.getString(i));
						mList.add(item);
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				// report the failure; the rows read before it are still shown
				MetrixUIHelper.showErrorDialogOnGuiThread(this, e.getMessage());
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			// The adapter is built even after an error, so the rows read before the failure, or an
			// empty list, are shown.
			mSimpleAdapter = new SimpleAdapter(this, mList, R.layout.lookup_item, mFrom, mTo);
			listview.setAdapter(mSimpleAdapter);
		}

	}
}
