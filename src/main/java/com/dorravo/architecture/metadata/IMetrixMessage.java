/*
 * Declares a message that can save itself, reporting the result as a Boolean, and render itself as
 * text.
 */
package com.dorravo.architecture.metadata;

public interface IMetrixMessage {
	Boolean save();
	String format();
}
