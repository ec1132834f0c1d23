/*
 * Tests of Shelve, the start screen, and of what it shares with ListStory: the shelf read from
 * sum/sum.txt, the three bookmark rows read from SharedPreferences, back handling, leaving early
 * and the options menu. Entries are @-joined strings. A series is id@title@cover, and a bookmark
 * appends the volume number, volume cover and page. screens() returns fresh controllers for both
 * screens so that each shared check runs on each.
 */
package indo.com.app.komik.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import indo.com.app.komik.all.base.BaseClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class ShelveTest extends ContentTest {
	
	@Test
	public void shelfShowsTwoSeriesARowAndOpensTheTappedOne() throws Exception {
		// Three series give two rows: Alpha and Beta, then Gamma alone with its right cell hidden.
		write("sum/sum.txt", "7@Alpha@" + IMAGES + "a.png", "8@Beta@" + IMAGES + "b.png", "9@Gamma@" + IMAGES + "c.png");
		// Only a.png is served, and only Alpha's cover is awaited.
		image("a.png");
		Shelve shelve = Robolectric.buildActivity(Shelve.class).setup().get();
		ListView list = (ListView) shelve.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View last = list.getAdapter().getView(1, null, list);
		ImageView cover = (ImageView) first.findViewById(R.id.b1);
		waitForImage(cover);
		assertEquals("Alpha", ((TextView) first.findViewById(R.id.n1)).getText().toString());
		assertEquals("Beta", ((TextView) first.findViewById(R.id.n2)).getText().toString());
		assertEquals("Gamma", ((TextView) last.findViewById(R.id.n1)).getText().toString());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.b2).getVisibility());
		cover.performClick();
		// Tapping a series cover opens ListStory with that sum.txt line passed as BIF unchanged.
		Intent opened = shadowOf(shelve).getNextStartedActivity();
		assertEquals(ListStory.class.getName(), opened.getComponent().getClassName());
		assertEquals("7@Alpha@" + IMAGES + "a.png", opened.getStringExtra("BIF"));
	}
	
	/** The shelf and the volumes of series 7. */
	private List<ActivityController<? extends BaseClass>> screens() {
		// ListStory for series 7 reads sum/7/cover.txt, which the tests using these screens write
		// first.
		Intent volumes = new Intent().putExtra("BIF", "7@Alpha@" + IMAGES + "a.png");
		return Arrays.asList(Robolectric.buildActivity(Shelve.class), Robolectric.buildActivity(ListStory.class, volumes));
	}
	
	@Test
	public void bookmarksShowOnBothScreensAndOpenTheirPage() throws Exception {
		write("sum/7/cover.txt", IMAGES + "v.png");
		image("bm1.png");
		// Each mark is series id@title@cover@volume@volume cover@page. The label shows "Vol." and
		// the volume, 3 for the first.
		String[] marks = { "7@Alpha@" + IMAGES + "a.png@3@" + IMAGES + "bm1.png@4",
				"8@Beta@" + IMAGES + "b.png@5@" + IMAGES + "bm2.png@0",
				"9@Gamma@" + IMAGES + "c.png@6@" + IMAGES + "bm3.png@2" };
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bv_prefs", Context.MODE_PRIVATE);
		for (ActivityController<? extends BaseClass> controller : screens()) {
			// The marks are rewritten before setup on each pass, since the end of the previous
			// pass clears them.
			prefs.edit().putString("SRB1", marks[0]).putString("SRB2", marks[1]).putString("SRB3", marks[2]).commit();
			BaseClass screen = controller.setup().get();
			assertEquals("Vol. 3", ((TextView) screen.findViewById(R.id.rn1)).getText().toString());
			assertEquals("Vol. 5", ((TextView) screen.findViewById(R.id.rn2)).getText().toString());
			assertEquals("Vol. 6", ((TextView) screen.findViewById(R.id.rn3)).getText().toString());
			waitForImage((ImageView) screen.findViewById(R.id.rb1));
			screen.findViewById(R.id.rb2).performClick();
			Intent opened = shadowOf(screen).getNextStartedActivity();
			assertEquals(Story.class.getName(), opened.getComponent().getClassName());
			assertEquals("8@Beta@" + IMAGES + "b.png", opened.getStringExtra("BIF"));
			// VIF takes everything after the series part: the volume, its cover and the saved
			// page, here 5, bm2.png and 0.
			assertEquals("5@" + IMAGES + "bm2.png@0", opened.getStringExtra("VIF"));
			// A row shows only when the one before it is set.
			prefs.edit().remove("SRB2").commit();
			// The bookmarks are read again on resume, so the removal shows without a new activity.
			controller.pause().resume();
			assertEquals(View.VISIBLE, screen.findViewById(R.id.rl1).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.rl2).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.rl3).getVisibility());
			prefs.edit().clear().commit();
			controller.pause().resume();
			// With no marks, the whole bookmark block rl is hidden.
			assertEquals(View.GONE, screen.findViewById(R.id.rl).getVisibility());
		}
	}
	
	@Test
	public void backClearsTheFadeRecordStopsTheLoaderAndCloses() throws Exception {
		write("sum/sum.txt", "7@Alpha@" + IMAGES + "back.png");
		write("sum/7/cover.txt", IMAGES + "back.png");
		image("back.png");
		// The second visit shows that back cleared the record of covers already faded in, since
		// the cover must fade in again.
		for (int visit = 0; visit < 2; visit++) {
			for (ActivityController<? extends BaseClass> controller : screens()) {
				// Not made visible, so the list lays out no row of its own: this row alone shows the cover.
				BaseClass screen = controller.create().start().resume().get();
				ListView list = (ListView) screen.findViewById(android.R.id.list);
				waitFor(() -> list.getAdapter() != null);
				ImageView cover = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.b1);
				waitForImage(cover);
				// Faded in on every visit, as back forgets the covers shown.
				assertEquals(1, shadowOf(cover).getAnimations().size());
				// This URL is never served, so the request stays pending and the loader still
				// holds its URI until back stops the loader.
				ImageView pending = new ImageView(screen);
				screen.imageLoader.displayImage(IMAGES + "pending.png", pending);
				screen.onBackPressed();
				assertTrue(screen.isFinishing());
				assertNull(screen.imageLoader.getLoadingUriForView(pending));
			}
		}
	}
	
	@Test
	public void leavingBeforeTheListArrivesIsNoCrash() throws Exception {
		write("sum/sum.txt", "7@Alpha@" + IMAGES + "a.png");
		write("sum/7/cover.txt", IMAGES + "v.png");
		write("sum/7/2.txt", IMAGES + "p.png");
		List<ActivityController<? extends BaseClass>> controllers = new ArrayList<>(screens());
		// Story for series 7, volume 2, whose page list sum/7/2.txt is written above.
		controllers.add(Robolectric.buildActivity(Story.class, new Intent().putExtra("BIF", "7@Alpha@a.png").putExtra("VIF", "2@v.png")));
		for (ActivityController<? extends BaseClass> controller : controllers) {
			// Each screen is created and destroyed at once, so every fetch completes after its
			// activity is gone.
			controller.create().destroy();
		}
		// The lists arrive after the screens are gone.
		Thread.sleep(500);
		// Running the posted results must throw nothing, and that is all this test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void shelfScreensDropThePageItemsFromTheMenu() throws Exception {
		write("sum/7/cover.txt", IMAGES + "v.png");
		for (ActivityController<? extends BaseClass> controller : screens()) {
			BaseClass screen = controller.setup().get();
			// A RoboMenu is filled by hand. onCreateOptionsMenu inflates the items, and
			// onPrepareOptionsMenu must drop the page items on these screens while keeping About.
			Menu menu = new RoboMenu(screen);
			screen.onCreateOptionsMenu(menu);
			screen.onPrepareOptionsMenu(menu);
			assertNull(menu.findItem(R.id.menu_go_first));
			assertNull(menu.findItem(R.id.menu_go_to));
			assertNotNull(menu.findItem(R.id.menu_about));
		}
	}
}
