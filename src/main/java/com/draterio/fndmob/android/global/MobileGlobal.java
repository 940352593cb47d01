/*
 * Reads flags and limits by key through MetrixApplicationAssistant, using the private string
 * constants as keys. It also resolves the activity to open after login: getMainActivity reads a
 * class name from the package's manifest meta-data under MAIN_ACTIVITY and loads it by reflection,
 * and getInitialActivityIntent wraps that class in an intent. isDevMode and isDebugMode return
 * true regardless of input.
 */
package com.draterio.fndmob.android.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorravo.architecture.assistants.MetrixApplicationAssistant;
import com.dorravo.architecture.metadata.MetrixErrorInfo;
import com.dorravo.architecture.utilities.MetrixActivityHelper;

@Deprecated
public class MobileGlobal
{
    private static final String TAG = MobileGlobal.class.getSimpleName();
    
    /**
     * Keys passed to the meta lookups below; each getter reads only its own key.
     */
    private static String TestMode = "MOBILE_TEST_MODE";
    private static String MaxTextChars = "MAX_TEXT_CHARS";
    private static String DemoBuild = "DemoBuild";
    private static String EncryptDatabase = "EncryptDatabase";
    private static String DefaultServiceUrl = "DefaultServiceUrl";
    private static String DefaultSystemId = "DefaultSystemId";
    private static String DatabaseVersion = "DatabaseVersion";
    private static String UploadMessageLimit = "UploadMessageLimit";
    private static String UploadMessageSizeLimit = "UploadMessageSizeLimit";
    private static String AttachmentImageWidthLimit = "AttachmentImageWidthLimit";
    private static String MapApiKey = "MapApiKey";
    private static String WoSortOrder = "MOBILE_WORK_ORDER_SORT_ORDER";

    public static MetrixErrorInfo mErrorInfo;

    public static final int GET_LOOKUP_RESULT = 1026;
    
    /**
     * Meta-data key, not a class name; its value must be a fully qualified activity class name.
     */
    public static final String MAIN_ACTIVITY = "com.draterio.MAIN_ACTIVITY";

    public static boolean isDemoBuild(Context context)
    {
        return MetrixApplicationAssistant.getMetaBooleanValue(context, DemoBuild);
    }
    
    public static boolean getEncryptDatabase(Context context)
    {
        return MetrixApplicationAssistant.getMetaBooleanValue(context, EncryptDatabase);
    }
    
    public static int getUploadMessageLimit(Context context)
    {
        return MetrixApplicationAssistant.getMetaIntValue(context, UploadMessageLimit);
    }
    
    public static int getUploadMessageSizeLimit(Context context)
    {
        return MetrixApplicationAssistant.getMetaIntValue(context, UploadMessageSizeLimit);
    }
    
    public static int getDatabaseVersion(Context context)
    {
        return MetrixApplicationAssistant.getMetaIntValue(context, DatabaseVersion);
    }
    
    public static int getAttachmentImageWidthLimit(Context context)
    {
        return MetrixApplicationAssistant.getMetaIntValue(context, AttachmentImageWidthLimit);
    }
    
    public static String getMapApiKey(Context context)
    {
        return MetrixApplicationAssistant.getMetaStringValue(context, MapApiKey);
    }
    
    /**
     * The activity argument is not read.
     */
    public static boolean isDevMode(Activity context)
    {
        return true;
    }

    public static boolean isDebugMode()
    {
        return true;
    }

    public static Intent getInitialActivityIntent(Activity context){
        // getMainActivity throws a RuntimeException when no class is configured, and that
        // exception reaches the caller of this method.
        Intent i   = MetrixActivityHelper.createActivityIntent(context, getMainActivity(context));
        // CLEAR_TOP closes any activities above an existing instance of the target in the task,
        // and NO_ANIMATION suppresses the transition.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;

    }

    public static Class<?> getMainActivity(Activity context){
        try {
            // GET_META_DATA is required; without it, metaData comes back null and the lookup falls
            // through to the final throw.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null && ai.metaData.containsKey(MAIN_ACTIVITY)){
                String className = ai.metaData.getString(MAIN_ACTIVITY);
                // Class.forName needs the fully qualified name; an unknown name becomes a
                // RuntimeException through the catch below.
                return Class.forName(className);
            }
        } catch (final PackageManager.NameNotFoundException e) {
          Log.wtf(TAG, "Couldn't find myself, it is so dark, where am I?", e);
          throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Reached when the meta-data key is absent. The message shows the manifest entry that has
        // to be added.
        throw new RuntimeException("You must specify an activity to launch after login as <meta-data name=\""+MAIN_ACTIVITY+"\" value=\"full.class.name\"/> ");
    }

}
