/*
 * Accepts messages for posting and cancels one or more posted messages.
 */
package com.callazo.ui;

import com.callazo.data.Message;

public interface MessageSink
{
	boolean postMessage(Message message);
	void cancelMessage(Message... m);
}
