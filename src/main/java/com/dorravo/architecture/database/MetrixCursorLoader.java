package com.dorravo.architecture.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/*
 * Loads a Cursor from MetrixDatabaseManager, either from a raw query with
 * parameters or from a QueryGenerator that builds the query on each load.
 */

public class MetrixCursorLoader extends AsyncTaskLoader<Cursor> {
	
	private final Loader<Cursor>.ForceLoadContentObserver contentObserver;
	private Cursor currentCursor;
    private String query;
    private String[] queryParams;
    private QueryGenerator queryGenerator = null;
    
    /* Runs on a worker thread */
	@Override
    public Cursor loadInBackground() {
        /*
         * Run the query and call insure that the pending cursor is initialized so no CursorWindow
         * allocations happen in the UI thread.
         */
        
        Cursor newCursor = null;
        
        // If we have a Query Builder, run it
        if(queryGenerator != null) {
        	// The query is rebuilt on every load, so input changes since the last load are picked
        	// up.
        	queryGenerator.makeQuery();
    		newCursor = MetrixDatabaseManager.rawQuery(queryGenerator.getQuery(), queryGenerator.getParams());
        } else {
    		newCursor = MetrixDatabaseManager.rawQuery(this.query, this.queryParams);
        }
        
        if (newCursor != null) {
            // The count is discarded; the call only forces the fill to happen here rather than on
            // the UI thread.
            newCursor.getCount();
            // A change to the cursor's data then triggers a fresh load through forceLoad().
            newCursor.registerContentObserver(contentObserver);
        }      
        
        return newCursor;
    }
    
    /* Runs on the UI thread */
	@Override
    public void deliverResult(Cursor cursor) {
        // After a reset no one will receive this cursor, so it must be closed here or it leaks.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        
        Cursor oldCursor = currentCursor;
        currentCursor = cursor;
        
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        
        // The old cursor is closed only after the new one is delivered, and never when it is the
        // same object, since onStartLoading redelivers currentCursor.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }
	
	/**
     * Creates a loader that runs the given raw query without parameters.
     */
    public MetrixCursorLoader(Context context, String query) {
        this(context, query, null);
    }

    /**
     * Creates a loader that runs the given raw query with the given
     * selection arguments.
     */
    public MetrixCursorLoader(Context context, String query, String[] queryParams) {
        this(context, query, queryParams, null);
    }

    /**
     * Creates a CursorLoader that will query the DatabaseManager.
     * 
     * @param context
     * @param queryGenerator
     */
	public MetrixCursorLoader(Context context, QueryGenerator queryGenerator) {
        this(context, null, null, queryGenerator);
    }

    /**
     * Private so that callers supply either a query or a queryGenerator.
     * @param context
     * @param query
     * @param queryParams
     * @param queryGenerator
     */
    private MetrixCursorLoader(Context context, String query, String[] queryParams, QueryGenerator queryGenerator) {
        super(context);
        this.query = query;
        this.queryParams = queryParams;
        this.queryGenerator = queryGenerator;
        this.contentObserver = new ForceLoadContentObserver();
    }
    
	@Override
	protected void onStartLoading() {
		if(currentCursor != null) {
			deliverResult(currentCursor);
		}
		
		// Reload when nothing is cached or data changed while the loader was stopped.
		if(currentCursor == null || this.takeContentChanged()) {
			 forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
        cancelLoad();		
	}
	
	@Override
	public void onCanceled(Cursor cursor) {
        // A cancelled load's cursor never reaches deliverResult, so only this close releases it.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }		
	}

	@Override
	protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();
        
        if (currentCursor != null && !currentCursor.isClosed()) {
        	currentCursor.close();
        }
        
        // Cleared so the next start forces a new load.
        currentCursor = null;		
	}

	/**
	 * makeQuery() must set query and queryParams; it runs on the worker thread for each load and
	 * also in dump().
	 */
	public abstract static class QueryGenerator {
		protected String query;
		protected String[] queryParams;
		
		public String getQuery() {return query;}
		public String[] getParams() {return queryParams;}
		
		public abstract void makeQuery();
	}
	
	  @Override
	    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
	    	String localQuery = null;
	    	String[] localQueryParams = null;
	    	
	        super.dump(prefix, fd, writer, args);
	        
	        if(queryGenerator != null) {
	        	// dump() rebuilds the query too, so makeQuery() must tolerate extra calls.
	        	this.queryGenerator.makeQuery();
	    		localQuery = this.queryGenerator.getQuery();
	    		localQueryParams = this.queryGenerator.getParams();
	        } else {
	        	localQuery = this.query;
	        	localQueryParams = this.queryParams;
	        }
	        
	        writer.print(prefix);
	        writer.print("rawQuery="); 
	        writer.println(localQuery);
	        
	        // A null parameter array prints no line; otherwise values are joined with commas.
	        if (localQueryParams != null) {
	            writer.print(prefix); 
	            writer.print("queryParams=");
	            boolean first = true;
	            for (String params : localQueryParams) {
	                if (first) {
	                    first = false;
	                } else {
	                    writer.print(",");
	                }
	                writer.print(params);
	            }
	            writer.println();
	        }
	    }

}
