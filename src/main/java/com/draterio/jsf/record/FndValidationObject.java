/*
 * Base for validation objects, with a shared helper that throws a SystemException carrying the
 * given reason.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.SystemException;

public class FndValidationObject {

    protected FndValidationObject() {
    }
    
    protected static void throwErrorCreatingException(String reason) throws SystemException {
        throw new SystemException("ERRORCREATING: Error while creating validation object. Reason: '&1'", reason);
    }
}
