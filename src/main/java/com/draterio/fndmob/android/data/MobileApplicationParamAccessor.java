/*
 * Holds application parameters as name-to-string pairs delivered by a loader, and reads them back
 * as strings, numbers or booleans. deliverDataSet replaces the whole map and then calls each
 * registered AppParamWatcher, so watchers see the new values. Numeric and boolean reads parse the
 * stored string on every call, and a missing parameter gives null.
 */
package com.draterio.fndmob.android.data;

import com.draterio.fndmob.android.sysdata.MobileApplicationParamMap;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MobileApplicationParamAccessor implements CachedDataSetObserver<Map.Entry<String, String>, CachedDataLoader<Map.Entry<String, String>>>{
	
	private static final String BOOL_FALSE = "FALSE";
	private static final String BOOL_TRUE = "TRUE";
	
	private static final MobileApplicationParamAccessor instance = new MobileApplicationParamAccessor();
	private static MobileApplicationParamAccessor singleInstance = null;
	
	private MobileApplicationParamMap systemParameterMap;
	/**
	 * US locale, so parameters parse with a dot as decimal separator and comma grouping whatever
	 * the device locale. NumberFormat isn't thread-safe, so parsing locks on it.
	 */
	private NumberFormat nf = NumberFormat.getInstance(Locale.US);
	/**
	 * A concurrent map lets readers on other threads run while deliverDataSet refills it.
	 */
	private ConcurrentHashMap<String, String> appParamMap = new ConcurrentHashMap<String, String>();

	private MobileApplicationParamAccessor() {		
	}
	
	public static MobileApplicationParamAccessor getInstance(){
		return instance;
	}
	
	public void setLoader(CachedDataLoader<Map.Entry<String, String>> loader)
    {
		loader.registerObserver(this);
		loader.load();
    }
	
	public String getStringParamValue(String paramName){
		String returnVal = null;
		
		if(appParamMap.containsKey(paramName)){
			returnVal = appParamMap.get(paramName);
		}
		
		return returnVal;		
	}
	
	/**
	 * Parsing takes the longest leading numeric prefix: 1,500 gives 1500.0 and 12abc gives 12.0. A
	 * value with no leading number prints the ParseException and returns null.
	 */
	public Double getNumericParamValue(String paramName){
		Double d = null;
		String v = getStringParamValue(paramName);
		if(v != null){			
			//if the value is not numeric we want to catch the exception
			//here, instead of having to deal with in all cases
			//of calling this class. 
			try {
				synchronized (nf) {
					d = nf.parse(v).doubleValue();
				}
			} catch (ParseException e) {
				e.printStackTrace();				
			}
		}
		
		return d;
	}
	
	public Boolean getBooleanParamValue(String paramName){
		Boolean b = null;
		String v = getStringParamValue(paramName);
		if(v != null){			
			
			//if we can get a numeric value we'll go with this,
			//otherwise we'll look for (variations of) TRUE and FALSE keywords
			Double d = getNumericParamValue(paramName);
			if(d != null){
				if(d > 0){
					b = Boolean.TRUE;
				}
				else{
					b = Boolean.FALSE;
				}
			}
			else{
				if(v.toUpperCase().equals(BOOL_TRUE)){
					b = Boolean.TRUE;
				}
				else if(v.toUpperCase().equals(BOOL_FALSE)){
					b = Boolean.FALSE;
				}
			}									
		}
		
		return b;
	}
	
	public Date getDateParamValue(String paramName){
		//not implemented
		return null;
	}

	@Override
	public void deliverDataSet(List<Map.Entry<String, String>> dataSet) {
		// A null key or value in the data set makes ConcurrentHashMap throw NullPointerException.
		appParamMap.clear();
		for(Map.Entry<String, String> entry : dataSet){
			appParamMap.put(entry.getKey(), entry.getValue());
		}
		// Watchers are called in registration order, only after the map is fully refilled.
		ArrayList<AppParamWatcher> listeners = mAppParamChangedListeners;
		if (listeners != null) {
	        for (int i = 0, count = listeners.size() ; i < count; i++) {
	            listeners.get(i).OnDataSetChanged();
	        }
		}
	}
	
	/**
	 * Public interface for changes in application parameters
	 */
    public interface AppParamWatcher {
        public void OnDataSetChanged();
    }

    private ArrayList<AppParamWatcher> mAppParamChangedListeners;
  
	/**
	 * The list is created on the first registration; adding the same watcher twice makes it get
	 * called twice.
	 */
	public void addAppParamChangedListener(AppParamWatcher c) {
        if(mAppParamChangedListeners == null) {
        	mAppParamChangedListeners = new ArrayList<AppParamWatcher>();
        }
        mAppParamChangedListeners.add(c);     
	}
	
	public void removeAppParamChangedListener(AppParamWatcher toRemove) {
        if(mAppParamChangedListeners != null) {
            // Removes only the first equal entry.
            int idx = mAppParamChangedListeners.indexOf(toRemove);
            if (idx >= 0) {
            	mAppParamChangedListeners.remove(idx);
            }
        }
    }

	/**
	 * Reloads from whichever loader reports the change.
	 */
	@Override
	public void notifyDataSetChanged(
			CachedDataLoader<Map.Entry<String, String>> loader) {
		loader.load();
	}
}
