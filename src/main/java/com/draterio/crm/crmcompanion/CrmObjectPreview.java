/*
 * Forms the abstract base for single-record preview screens with edit and delete menu actions.
 * Subclasses call initializeLayout to bind the form container and documents views before onStart
 * runs, because onStart hides every form row whose control is empty and then sets the documents
 * icon. Without write-storage permission the icon and count are hidden and permission is
 * requested; the result callback shows them again only when the Documents activity is authorized.
 * Confirming a delete dialog through dialogClickListener calls the subclass's onDeleteAction.
 */
package com.draterio.crm.crmcompanion;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.system.IfsMobileSecurity;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixStringHelper;

/**
 * This acts as super class for the Object Preview Screens. Intended to be
 * extended and not use directly.
 */
public abstract class CrmObjectPreview extends CustomizableActivity {
  protected CrmCompanionUtils crmCompanion;
  /**
   * Left at the int default of 0. The same field is passed to requestPermissions and matched in
   * onRequestPermissionsResult.
   */
  private int REQUEST_WRITE_STORAGE;
  protected TextView mTextViewDocCount;
  private ImageView mImageViewDocuments;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_previous_item);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    crmCompanion = new CrmCompanionUtils();
  }

  protected void initializeLayout() {
    mLayout = (ViewGroup) findViewById(R.id.table_layout);
    mTextViewDocCount = (TextView) findViewById(R.id.textView_documents_count);
    mImageViewDocuments = (ImageView) findViewById(R.id.button_documents);
  }

  @Override
  public void onStart() {
    super.onStart();
    hideEmptyRows();

    // Documents need storage access, so the icon stays hidden until permission is granted and the
    // answer arrives in onRequestPermissionsResult.
    if (!CrmCompanionUtils.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      mImageViewDocuments.setVisibility(View.GONE);
      mTextViewDocCount.setVisibility(View.GONE);

      //If permission is not granted request permission
      ActivityCompat.requestPermissions(mCurrentActivity,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              REQUEST_WRITE_STORAGE);
    } else {
      showHideDocIcon();
    }
  }

  private void showHideDocIcon() {
    // Even with permission, the icon and count show only when security authorizes the Documents
    // activity.
    if(IfsMobileSecurity.getInstance().isActivityAuthorized("Documents")){
      mImageViewDocuments.setVisibility(View.VISIBLE);
      mTextViewDocCount.setVisibility(View.VISIBLE);
    }else {
      mImageViewDocuments.setVisibility(View.GONE);
      mTextViewDocCount.setVisibility(View.GONE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the storage request is handled; other request codes are ignored.
    if (requestCode == REQUEST_WRITE_STORAGE) {
      Log.i("PermissionExStoragee", "Received response for Storage permission request.");

      // Check if the only required permission has been granted
      if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Storage permission has been granted, preview can be displayed
        Log.i("PermissionExStoragee", "Storage permission has now been granted. Showing preview.");
        showHideDocIcon();
      } else {
        Log.i("PermissionExStoragee", "Storage permission was NOT granted.");
        // On denial the documents views stay hidden as onStart left them, and the user is told
        // why.
        Toast.makeText(this, R.string.grant_external_storeage, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Hides the container of every field in the form whose control has no value.
   */
  private void hideEmptyRows() {

    // Walks every column of every table in the form definition; the row hidden is the control's
    // direct parent view.
    for (MetrixTableDef table : mFormDef.tables) {
      for (MetrixColumnDef column : table.columns) {

        // Hide the row when the corresponding control has no value.
        View control = MetrixControlAssistant.getControl(column, mLayout);

        // A failure reading one control only prints a trace, and the loop goes on with the next
        // column.
        try {
          if (MetrixStringHelper.isNullOrEmpty(MetrixControlAssistant.getValue(control))) {
            ((View) control.getParent()).setVisibility(View.GONE);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }


  @Override
  public void setTitle(CharSequence title) {
    // Unlike CrmObjectList, the title is only shown, not stored.
    getSupportActionBar().setTitle(title);
  }

  protected abstract void onEditAction();

  protected abstract void onDeleteAction();

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Inflates the edit and delete entries that pair with the abstract onEditAction and
    // onDeleteAction.
    inflater.inflate(R.menu.menu_edit_delete, menu);
    return super.onCreateOptionsMenu(menu);
  }

  public static Zoom zoom;
  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Only the positive button deletes; the negative button and any other value do nothing.
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          //Yes button clicked
          onDeleteAction();
          break;

        case DialogInterface.BUTTON_NEGATIVE:
          //No button clicked
          break;
      }
    }
  };

  public void expand(View v) {
    v.setVisibility(View.VISIBLE);
  }

  public void collapse(View v) {
    v.setVisibility(View.GONE);
  }

}
