/*
 * Repeatedly invalidates one view at a fixed delay through self-rescheduling messages. START sets
 * the delay, which must exceed 50 ms. PAUSE cancels the pending tick but keeps the delay for
 * cont(), and STOP also zeroes it.
 */
package de.ixsatro.ttf;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class InvalidateHandler extends Handler {

	public static final int STOP_HANDLER = 0;
	public static final int START_HANDLER = 1;
	public static final int CONTINUE_HANDLER = 2;
	public static final int PAUSE_HANDLER = 3;
	
	private final View view;
	private volatile int delay = 0;

	public InvalidateHandler(View view) {
		this.view = view;
	}

	void invalidate(View v) {
		v.invalidate();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case STOP_HANDLER:
			delay = 0;
			// fallthrough
		case PAUSE_HANDLER:
			removeMessages(CONTINUE_HANDLER);
			break;

		case START_HANDLER:
			delay = msg.arg1;
			if (delay <= 50) {
				throw new IllegalArgumentException();
			}
			sendEmptyMessage(CONTINUE_HANDLER);
			break;

		case CONTINUE_HANDLER:
			if (delay > 0) {
				// The next tick is queued before invalidating, so the loop keeps running until
				// STOP or PAUSE removes it.
				sendEmptyMessageDelayed(CONTINUE_HANDLER, delay);
				invalidate(view);
			}
			break;

		default:
			break;
		}
	}

	public void start(int delay) {
		// Does nothing while a tick is already queued, so the loop is never doubled.
		if (!hasMessages(CONTINUE_HANDLER)) {
			Message.obtain(this, START_HANDLER, delay, 0).sendToTarget();
		}
	}

	public void cont() {
		if (!hasMessages(CONTINUE_HANDLER)) {
			sendEmptyMessage(CONTINUE_HANDLER);
		}
	}
}
