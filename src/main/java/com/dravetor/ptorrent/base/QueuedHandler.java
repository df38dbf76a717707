/*
 * Handler that passes messages to processMessage unless paused; while paused it stores copies in
 * pendingMessages for the owner to resend later.
 */
package com.dravetor.ptorrent.base;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class QueuedHandler extends Handler {

    boolean paused;
    final Vector<Message> pendingMessages = new Vector<Message>();

    @Override
    public final void handleMessage(Message msg) {
	if (paused) {
	    Message copy = new Message();
	    // A copy is kept because the Looper recycles the delivered Message after handleMessage
	    // returns.
	    copy.copyFrom(msg);
	    pendingMessages.add(copy);
	} else
	    processMessage(msg);
    };

    protected abstract void processMessage(Message msg);

}
