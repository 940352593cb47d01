package com.draterio.jsf.record;

import com.draterio.jsf.base.SystemException;

/**
 * Superinterface for all "XXXStreamManager" classes. 
 */
public interface FndStreamManager {
   /**
    * Closes any IO object used for streaming objects.
    * @throws SystemException
    */
   void close() throws SystemException;
   
   /**
    * Called to close the operation being done by a Stream Manager object.
    * @param abort true if operation should be stopped.
    * @throws SystemException
    */
   void done(boolean abort) throws SystemException;

}
