/*
 * Modal dialog telling the user the device needs reinitializing, with two ways out. Reinitialize
 * stops scheduled sync, deletes the files in the current attachment directory and then starts
 * initialization in place of the host activity. Log out instead opens Login with a sign-out flag.
 * Every path finishes the host activity.
 */
package com.draterio.fndmob.android.system;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.services.SyncManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixAttachmentManager;

public class ReinitializeDevice extends DialogFragment
{
    private static final String TAG = ReinitializeDevice.class.getSimpleName();

    public static ReinitializeDevice newInstance()
    {
        return new ReinitializeDevice();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(getResources().getString(R.string.ReinitializationRequired));
        // The fragment and the built dialog are both made non-cancelable, and touches outside are
        // ignored. The user must pick one of the two buttons.
        this.setCancelable(false);
        this.setRetainInstance(false);
        builder.setMessage(getResources().getString(R.string.ThisDeviceActivated));
        builder.setPositiveButton(getResources().getString(R.string.Reinitialize), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The steps run in a fixed order: sync is stopped before attachments are removed,
                // and initialization starts last. The true argument is passed to
                // getInitializationIntent.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //First we need to stop the scheduled sync
                        SyncManager.stopScheduledSync(getActivity());

                        //Next, delete the files in the current attachment directory
                        String attachmentPath = MetrixAttachmentManager.getInstance().getAttachmentPath();
                        MetrixAttachmentManager.getInstance().deleteAttachmentFiles(attachmentPath);
                        //Re-initialize
                        Intent reAuthenticateIntent = SyncServiceMonitor.getInitializationIntent(getActivity(), true);
                        MetrixActivityHelper.startNewActivityAndFinish(getActivity(), reAuthenticateIntent);
                    }
                });
            }
        });
        // The negative button is labelled as log out. It finishes the host activity and opens
        // Login with SIGN_OUT set to true.
        builder.setNegativeButton(getResources().getString(R.string.menu_action_log_out), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent newIntent = MetrixActivityHelper.createActivityIntent(getActivity(), Login.class);
                newIntent.putExtra("SIGN_OUT", true);
                MetrixActivityHelper.startNewActivityAndFinish(getActivity(), newIntent);
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Returns the class's simple name, "ReinitializeDevice".
     */
    public static String getTAG()
    {
        return TAG;
    }
}
