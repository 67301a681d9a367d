// Stand-in for the framework's message interface (the product library and its message catalogue are not
// available).
package com.ibm.rfidic.utils.messages;

/**
 * A message: its number and its arguments.
 */
public interface IMessage
{
	/** The number followed by the message text, e.g. "45188: arg1, arg2". */
	String getIdAndMessage();

	String getDescription();

	String getSuggestion();
}
