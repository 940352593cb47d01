/*
 * Reuses the framework launcher activity unchanged; sync notifications open it.
 */
package com.draterio.crm;

public class LauncherActivity extends com.draterio.fndmob.android.LauncherActivity {
	
}
