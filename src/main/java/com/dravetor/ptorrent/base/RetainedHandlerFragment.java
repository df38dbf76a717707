/*
 * Retained fragment that owns one DialogHandler across activity recreation. It pauses the handler
 * while the host is paused and, on resume, binds it to the new activity and resends the queued
 * messages in arrival order.
 */
package com.dravetor.ptorrent.base;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;

public final class RetainedHandlerFragment extends Fragment {

    

    public DialogHandler dialogHandler = new DialogHandler();

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setRetainInstance(true);

    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	dialogHandler.setActivity(null);
    }
    
    @Override
    public void onPause() {
	super.onPause();
	dialogHandler.paused = true;
    }

    @Override
    public void onResume() {
	super.onResume();
	dialogHandler.setActivity(getActivity());
	dialogHandler.paused = false;
	// paused is cleared first, so resent messages are processed when delivered, each taken from
	// the front of the queue.
	while (dialogHandler.pendingMessages.size() > 0) {
	    Message msg = dialogHandler.pendingMessages.elementAt(0);
	    dialogHandler.pendingMessages.removeElementAt(0);
	    dialogHandler.sendMessage(msg);
	}
    }

    

}
