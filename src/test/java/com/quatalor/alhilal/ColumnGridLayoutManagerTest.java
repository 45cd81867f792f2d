/*
 * Checks the span count ColumnGridLayoutManager reaches after layout when 2 columns are requested
 * and the view is twice the screen width: 4 under the default configuration, also after a detach
 * and reattach, and 2 under the sw600dp qualifier.
 */
package com.quatalor.alhilal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** Shows a RecyclerView twice the screen's width, with 2 columns requested. */
	static int spanCountAfterLayout(Activity activity) {
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(layoutManager);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(recyclerView, new LayoutParams(2 * ScreenUtils.getScreenWidth(activity), LayoutParams.MATCH_PARENT));
		activity.setContentView(frame);
		// Runs the main looper until idle, so the pending measure and layout pass happens before
		// the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager.getSpanCount();
	}

	@Test
	public void onAPhoneTheColumnsComeClosestToTheScreenWidthOverTheRequestedCount() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		assertEquals(4, spanCountAfterLayout(activity));

		// Attached again, as on a return from the back stack, it starts again from the 2 requested
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		RecyclerView recyclerView = (RecyclerView) frame.getChildAt(0);
		// Removing and re-adding detaches and attaches the view, and the looper then runs the new
		// layout.
		frame.removeView(recyclerView);
		frame.addView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void offPhonesTheRequestedCountStays() {
		assertEquals(2, spanCountAfterLayout(Robolectric.setupActivity(Activity.class)));
	}
}
