/*
 * Exercises the playlist manager under Robolectric by starting it with intents and collecting
 * every local broadcast it sends. Each test reads broadcasts in order through await, which runs
 * the main looper until enough have arrived, and checks their action and extras. Named pipes hold
 * a task open at its file, so the test can send a cancel or query the stored status while the task
 * still runs. setUp clears the static current playlist and the audio playlist, since both outlive
 * each test's service.
 */
package com.quatalor.alhilal;

import static com.quatalor.alhilal.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quatalor.alhilal.Playlist.PlaylistExpander;
import com.quatalor.alhilal.Playlist.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<PlaylistManager> service;
	private int startId;

	@Before
	public void setUp() {
		setCurrentPlaylist(null);
		AudioService.playlist = null;
		listen(context, new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				broadcasts.add(intent);
			}
		});
		// create runs onCreate, which the broadcasts need; each start then calls onStartCommand as
		// Android would.
		service = Robolectric.buildService(PlaylistManager.class).create();
	}

	@Test
	public void savesAndLoadsTheCurrentPlaylist() throws Exception {
		Playlist saved = playlist("p1");
		setCurrentPlaylist(saved);
		start(intent(context, ACTION_SAVE).putExtra(EXTRA_PARAM_FILENAME, "p1.json"));
		assertBroadcast(BROADCAST_SAVED, null, "p1.json", null, await(1));
		// Cleared so the load below must make the playlist current again.
		setCurrentPlaylist(null);

		start(createLoadIntent(context, "p1.json"));
		assertBroadcast(BROADCAST_LOADED, null, "p1.json", "p1", await(2));
		assertEquals(PlaylistStatus.FRESH, readStatus(context));
		// Compared field by field, since the loaded playlist is a new object.
		assertEquals(fields(saved), fields(getCurrentPlaylist()));
		// A FRESH load also hands the same object to AudioService.
		assertSame(getCurrentPlaylist(), AudioService.playlist);
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception {
		start(createLoadIntent(context, "missing.json"));
		assertBroadcast(BROADCAST_NOT_LOADED, PlaylistStatus.NOT_FOUND, "missing.json", null, await(1));

		// An empty filename is rejected before any load, with an error rather than a not-loaded
		// broadcast.
		start(createLoadIntent(context, ""));
		assertBroadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING, "", null, await(2));

		Files.write(new File(context.getFilesDir(), "text.json").toPath(), "no playlist".getBytes("UTF-8"));
		// Text that is not JSON fails to parse and is reported as ERROR_LOADING.
		start(createLoadIntent(context, "text.json"));
		assertBroadcast(BROADCAST_NOT_LOADED, PlaylistStatus.ERROR_LOADING, "text.json", null, await(3));

		setCurrentPlaylist(playlist("p1"));
		start(intent(context, ACTION_SAVE).putExtra(EXTRA_PARAM_FILENAME, "p1.json"));
		await(4);
		// With a max age of 10 ms, waiting 20 ms makes the saved playlist at least 20 ms old, so
		// it is STALE.
		Thread.sleep(20);
		start(createLoadIntent(context, "p1.json").putExtra(EXTRA_PARAM_MAX_AGE, 10L));
		assertBroadcast(BROADCAST_NOT_LOADED, PlaylistStatus.STALE, "p1.json", null, await(5));
		// A STALE playlist is not handed on.
		assertEquals(null, AudioService.playlist);
	}

	@Test
	public void saveAndExpandNeedACurrentPlaylistAndSaveAFilename() throws Exception {
		// No current playlist, so the save fails; the filename still rides on the error.
		start(intent(context, ACTION_SAVE).putExtra(EXTRA_PARAM_FILENAME, "p1.json"));
		assertBroadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING, "p1.json", null, await(1));

		start(expandIntent(context, "p1.json"));
		// Expanding with no current playlist sends neither filename nor id.
		assertBroadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING, null, null, await(2));

		setCurrentPlaylist(playlist("p1"));
		// Without a filename the save fails and the error carries none.
		start(intent(context, ACTION_SAVE));
		assertBroadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING, null, null, await(3));
	}

	@Test
	public void expandsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
		Playlist retained = playlist("p1");
		setCurrentPlaylist(retained);
		start(expandIntent(context, "expanded.json"));
		// The expanded playlist keeps the retained id; the save follows as the second broadcast.
		assertBroadcast(BROADCAST_EXPANDED, null, null, "p1", await(1));
		assertBroadcast(BROADCAST_SAVED, null, "expanded.json", null, await(2));

		Playlist expanded = getCurrentPlaylist();
		// The retained playlist's six metadata fields, then each resource row as a track; the
		// retained track is not expected.
		List<String> expected = fields(retained).subList(0, 6);
		String[][] arrays = {
				context.getResources().getStringArray(R.array.playlist_files),
				context.getResources().getStringArray(R.array.playlist_titles),
				context.getResources().getStringArray(R.array.playlist_descriptions),
				context.getResources().getStringArray(R.array.playlist_track_types)};
		for (int i = 0; i < arrays[0].length; i++) {
			expected.addAll(Arrays.asList(arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]));
		}
		assertEquals(expected, fields(expanded));
	}

	@Test
	public void cancelReachesTheRunningLoadAndTheQueuedExpansion() throws Exception {
		setCurrentPlaylist(playlist("p1"));
		start(intent(context, ACTION_SAVE).putExtra(EXTRA_PARAM_FILENAME, "p1.json"));
		await(1);
		// The load blocks opening this pipe, so the expansion and save queue behind it while the
		// cancel, handled on the main thread, reaches the waiting load.
		File blocked = fifo("blocked.json");
		start(createLoadIntent(context, "blocked.json"));
		start(expandIntent(context, "expanded.json"));
		start(intent(context, ACTION_CANCEL));
		// A save is not cancelled, and it follows all that the expansion sends
		start(intent(context, ACTION_SAVE).putExtra(EXTRA_PARAM_FILENAME, "after.json"));
		// Opening the pipe's other end lets the load finish with a valid playlist, which still
		// ends as cancelled.
		write(blocked, Files.readAllBytes(new File(context.getFilesDir(), "p1.json").toPath()));

		assertBroadcast(BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING, "blocked.json", null, await(2));
		assertBroadcast(BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING, null, "p1", await(3));
		assertBroadcast(BROADCAST_SAVED, null, "after.json", null, await(4));
		// The current playlist is still the one-track p1: neither the load nor the expansion
		// replaced it.
		assertEquals(1, getCurrentPlaylist().tracks.size());
		// The cancel called stopSelf.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void anyCallerReadsTheStatusOfTheRunningTask() throws Exception {
		// Nothing is stored before the first task, so the query yields UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, readStatus(context));
		File blockedLoad = fifo("load.json");
		start(createLoadIntent(context, "load.json"));
		// The load stays LOADING while it waits on the pipe.
		awaitStatus(PlaylistStatus.LOADING);
		assertTrue(isLoadingOrExpanding(context));
		assertFalse(isSavingOrExpanding(context));
		assertFalse(isExpanding(context));
		// Empty content fails to parse, ending the load with a not-loaded broadcast.
		write(blockedLoad, new byte[0]);
		await(1);

		setCurrentPlaylist(playlist("p1"));
		// The save blocks opening this pipe for writing until the test opens it for reading below.
		File blockedSave = fifo("save.json");
		start(intent(context, ACTION_SAVE).putExtra(EXTRA_PARAM_FILENAME, "save.json"));
		awaitStatus(PlaylistStatus.SAVING);
		assertTrue(isSavingOrExpanding(context));
		assertFalse(isLoadingOrExpanding(context));
		try (FileInputStream in = new FileInputStream(blockedSave)) {
			while (in.read(new byte[8192]) != -1) {
				// the save's content goes through the pipe
			}
		}
		await(2);
		// SAVED is committed before the saved broadcast that await waited for.
		assertEquals(PlaylistStatus.SAVED, readStatus(context));
	}

	/**
	 * A playlist with all metadata set and one track.
	 */
	private static Playlist playlist(String id) {
		PlaylistExpander expander = new PlaylistExpander(id, "Title of " + id);
		expander.description = "Description";
		expander.image = "image.png";
		expander.author = "Author";
		expander.category = "Category";
		return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build();
	}

	/**
	 * Flattens a playlist into its six metadata fields followed by four fields per track, so two
	 * playlists compare by value.
	 */
	private static List<String> fields(Playlist playlist) {
		List<String> fields = new ArrayList<String>(Arrays.asList(playlist.id, playlist.title,
				playlist.description, playlist.image, playlist.author, playlist.category));
		for (Track track : playlist.tracks) {
			fields.addAll(Arrays.asList(track.file, track.title, track.description, track.type));
		}
		return fields;
	}

	/** Registers the receiver for the manager's broadcasts, as the app's other parts do. */
	static void listen(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter();
		// Every broadcast carries CATEGORY_DEFAULT, and a filter lacking it would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {BROADCAST_LOADED, BROADCAST_NOT_LOADED, BROADCAST_EXPANDED, BROADCAST_SAVED, BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	static Intent intent(Context context, String action) {
		return new Intent(action, null, context, PlaylistManager.class);
	}

	static Intent expandIntent(Context context, String filename) {
		return intent(context, ACTION_EXPAND)
				.putExtra(EXTRA_PARAM_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_PARAM_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, true)
				.putExtra(EXTRA_PARAM_FILENAME, filename);
	}

	/** Android hands each start request to the service on the main thread. */
	private void start(Intent intent) {
		// Each start gets a new id, as distinct start requests do.
		service.withIntent(intent).startCommand(0, ++startId);
	}

	/** Local broadcasts arrive on the main looper: runs it until the count have come. */
	private Intent await(int count) throws InterruptedException {
		for (int i = 0; i < 500 && broadcasts.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails if the broadcasts never came, then returns the count-th one, so calls pass 1, 2, 3
		// in order.
		assertTrue(broadcasts.size() >= count);
		return broadcasts.get(count - 1);
	}

	private void awaitStatus(PlaylistStatus status) throws InterruptedException {
		// Polls the stored status without running the looper, since setStatus commits from the
		// worker thread.
		for (int i = 0; i < 500 && readStatus(context) != status; i++) {
			Thread.sleep(10);
		}
		assertEquals(status, readStatus(context));
	}

	private static void assertBroadcast(String action, PlaylistStatus status, String filename, String playlistId, Intent broadcast) {
		assertEquals(action, broadcast.getAction());
		assertEquals(status == null ? null : status.name(), broadcast.getStringExtra(EXTRA_PARAM_STATUS));
		assertEquals(filename, broadcast.getStringExtra(EXTRA_PARAM_FILENAME));
		assertEquals(playlistId, broadcast.getStringExtra(EXTRA_PARAM_PLAYLIST_ID));
	}

	/** A named pipe in the app's files: a task that opens it waits until the test opens the other end. */
	private File fifo(String name) throws Exception {
		File file = new File(context.getFilesDir(), name);
		// Needs the mkfifo command, so these tests run only where it exists.
		assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
		return file;
	}

	private static void write(File file, byte[] content) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
	}
}
