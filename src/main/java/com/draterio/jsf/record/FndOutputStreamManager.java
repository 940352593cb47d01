package com.draterio.jsf.record;

import java.io.OutputStream;

/**
 * Stream manager that provides an output stream.
 */
public interface FndOutputStreamManager extends FndStreamManager {

   /**
    * Returns the raw output stream for this stream manager.
    */
   public abstract OutputStream getOutputStream();
}
