package com.dorravo.architecture.utilities;

/*
 * This class wraps the key value pairs to be used in the spinner
 */
public class SpinnerKeyValuePair {
    public final String spinnerKey;
    public final String spinnerValue;

    public SpinnerKeyValuePair(String keyValue,String spinnerValue) {
        this.spinnerKey = keyValue;
        this.spinnerValue = spinnerValue;
    }

    @Override
    public String toString() {
    	// to be shown in the spinner
        return spinnerKey;
    }
}
