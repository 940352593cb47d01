/*
 * Abstract base for the app's form activities. Subclasses supply default values, form setup,
 * listeners, a previous-count display and error hooks, and hold help text and the next activity
 * class.
 */
package com.dorravo.architecture.superclasses;

import android.support.v7.app.AppCompatActivity;

public abstract class MetrixBaseActivity extends AppCompatActivity {
    /**
     * Help text for the screen. Set by subclasses or callers.
     */
    public String helpText;
    public Class<?> nextActivity;
    protected abstract void defaultValues();
    protected abstract void defineForm();
    protected abstract void setListeners();
    protected abstract void displayPreviousCount();
    protected abstract void beforeUpdateForError();
    protected abstract void beforeStartForError();
    public abstract void showIgnoreErrorDialog(String errorMessage, Class<?> nextActivity, boolean isMessageIncomplete);
}
