/*
 * Raised by the Base64 decoder when its input stream returns -1.
 */
package com.draterio.jsf.record.serialization;

import java.io.IOException;

class EndOfStreamException extends IOException
{
	public EndOfStreamException()
	{
		
	}

}
