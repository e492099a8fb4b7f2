package com.lornevan.virtualdisplay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host app's part in the tests: forwards the screen-capture result and keeps the exception broadcasts. */
public class HostActivity extends Activity {

	interface ResultForward {
		void onResult(int requestCode, int resultCode, Intent data);
	}

	ResultForward forward;
	final List<String> exceptions = new CopyOnWriteArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				exceptions.add(intent.getStringExtra("exception"));
			}
		}, new IntentFilter(VirtualDisplayPicHandle.VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION), RECEIVER_EXPORTED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		forward.onResult(requestCode, resultCode, data);
	}

	/** Runs the main looper until the condition holds, failing after 15 s. */
	void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
