/*
 * Checked exception whose category is always MANUAL_DECISION; each constructor forwards the
 * message and zero to five parameters to IfsException, so getMessage formats them on request.
 */
package com.draterio.jsf.base;

public class ManualDecisionException extends IfsException {
    
    /**
     * With no parameters, the base class sets param1 to "NO_PARAMETER", so any &1 in the message
     * shows that word.
     */
    public ManualDecisionException(String msg) {
        super(MANUAL_DECISION, msg);
    }
    
    public ManualDecisionException(String msg, String param1) {
        super(MANUAL_DECISION, msg, param1);
    }
    
    public ManualDecisionException(String msg, String param1, String param2) {
        super(MANUAL_DECISION, msg, param1, param2);
    }
    
    public ManualDecisionException(String msg, String param1, String param2, String param3) {
        super(MANUAL_DECISION, msg, param1, param2, param3);
    }
    
    public ManualDecisionException(String msg, String param1, String param2, String param3, String param4) {
        super(MANUAL_DECISION, msg, param1, param2, param3, param4);
    }
    
    public ManualDecisionException(String msg, String param1, String param2, String param3, String param4, String param5) {
        super(MANUAL_DECISION, msg, param1, param2, param3, param4, param5);
    }

}
