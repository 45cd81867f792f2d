/*
 * Drives the playlist manager through one sequence and prints every broadcast: loading a missing
 * file, expanding a playlist with no tracks and saving it, saving the current playlist again, then
 * loading that copy. It ends by printing a span count from the layout test.
 */
package com.quatalor.alhilal;

import static com.quatalor.alhilal.PlaylistManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does the part of the app's other parts under Robolectric, its Android host, and
 * prints what comes back. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Counts broadcasts so await knows when each request has been answered.
	 */
	private int received;

	@Test
	public void run() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		PlaylistManagerTest.listen(context, new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				received++;
				System.out.println(intent.getAction() + " " + intent.getExtras());
			}
		});
		ServiceController<PlaylistManager> service =
				Robolectric.buildService(PlaylistManager.class).create();

		service.withIntent(createLoadIntent(context, "missing.json")).startCommand(0, 1);
		// The missing file yields one not-loaded broadcast.
		await(1);
		setCurrentPlaylist(new Playlist.PlaylistExpander("alhilal", "Al Hilal").build());
		service.withIntent(PlaylistManagerTest.expandIntent(context, "alhilal.json")).startCommand(0, 2);
		// The expand intent saves after expanding, so it sends two broadcasts: expanded, then
		// saved.
		await(3);
		service.withIntent(PlaylistManagerTest.intent(context, ACTION_SAVE).putExtra(EXTRA_PARAM_FILENAME, "copy.json")).startCommand(0, 3);
		await(4);
		service.withIntent(createLoadIntent(context, "copy.json")).startCommand(0, 4);
		// createLoadIntent sets max age 0, so the copy loads as fresh and becomes current.
		await(5);
		System.out.println("tracks of the current playlist: " + getCurrentPlaylist().tracks.size());

		Activity activity = Robolectric.setupActivity(Activity.class);
		System.out.println("span count after layout, 2 requested, view twice the screen's width: "
				+ ColumnGridLayoutManagerTest.spanCountAfterLayout(activity));
	}

	private void await(int count) throws InterruptedException {
		// Gives up after 500 rounds of 10 ms, about five seconds, and goes on regardless.
		for (int i = 0; i < 500 && received < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
