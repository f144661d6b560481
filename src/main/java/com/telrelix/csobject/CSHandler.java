/*
 * A Handler subclass with a handleBlockedMessage hook that does nothing.
 */
package com.telrelix.csobject;

import android.os.Handler;
import android.os.Message;

public class CSHandler extends Handler {
	public void handleBlockedMessage(Message msg) {
		;
	}

}
