/*
 * Tests of Story, the pager showing one volume's pages. It is opened with BIF and VIF, fetches
 * sum/3/2.txt for series 3, volume 2, and makes one page per line. The page reached is kept in the
 * bv_prefs preferences under series@volume, here 3@2. Leaving also rewrites the three bookmark
 * slots SRB1 to SRB3. Preferences are cleared before each test so that no test inherits them.
 */
package indo.com.app.komik.all;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StoryTest extends ContentTest {
	
	private static final String BIF = "3@Zeta@" + IMAGES + "z.png";
	private static final String VIF = "2@" + IMAGES + "z2.png";
	
	private SharedPreferences prefs;
	
	@Before
	public void clearPrefs() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bv_prefs", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
	}
	
	/** Volume 2 of series 3, as the volumes screen opens it, with the given page images. */
	private ActivityController<Story> open(String... pages) throws Exception {
		write("sum/3/2.txt", pages);
		ActivityController<Story> controller = Robolectric.buildActivity(Story.class,
				new Intent().putExtra("BIF", BIF).putExtra("VIF", VIF)).setup();
		// The pager gets its adapter only once the page list has been fetched.
		waitFor(() -> controller.get().pager.getAdapter() != null);
		return controller;
	}
	
	private static ImageView page(Story story, int position) {
		// Pages are found by tag, which holds the page position, and R.id.image is the image view
		// inside that page.
		return (ImageView) story.pager.findViewWithTag(position).findViewById(R.id.image);
	}
	
	@Test
	public void pagesLoadIntoThePagerAtTheSavedPage() throws Exception {
		image("s1.png");
		image("s2.png");
		image("s3.png");
		// The saved page is zero-based, so 1 opens the pager on the second page.
		prefs.edit().putInt("3@2", 1).commit();
		ActivityController<Story> controller = open(IMAGES + "s1.png", IMAGES + "s2.png", IMAGES + "s3.png");
		Story story = controller.get();
		assertEquals(3, story.pager.getAdapter().getCount());
		// Page titles count from 1, so position 2 of 3 reads "3 / 3".
		assertEquals("3 / 3", story.pager.getAdapter().getPageTitle(2));
		assertEquals(1, story.pager.getCurrentItem());
		waitForImage(page(story, 1));
		// Once the image is in, the page's progress view is gone.
		assertEquals(View.GONE, story.pager.findViewWithTag(1).findViewById(R.id.progress).getVisibility());
		controller.pause();
		// A value changed while paused is applied again on resume.
		prefs.edit().putInt("3@2", 2).commit();
		controller.resume();
		assertEquals(2, story.pager.getCurrentItem());
	}
	
	/** SRB1 to SRB3 after leaving the volume on its first page, with the given entries before. */
	private String[] leave(String... before) throws Exception {
		// before must hold three entries, and each is written even when empty.
		prefs.edit().clear().putString("SRB1", before[0]).putString("SRB2", before[1]).putString("SRB3", before[2]).commit();
		open(IMAGES + "s1.png").pause();
		// Leaving on the first page saves 0 under 3@2.
		assertEquals(0, prefs.getInt("3@2", -1));
		return new String[] { prefs.getString("SRB1", ""), prefs.getString("SRB2", ""), prefs.getString("SRB3", "") };
	}
	
	@Test
	public void leavingRecordsTheVolumeAmongTheBookmarks() throws Exception {
		// An entry for this volume is BIF@VIF@page. now is what leaving writes, and same is this
		// volume at another page.
		String now = BIF + "@" + VIF + "@0";
		String same = BIF + "@" + VIF + "@4";
		String a = "1@A@a.png@1@a1.png@0";
		String b = "2@B@b.png@1@b1.png@0";
		String c = "3@Zeta@z.png@1@z1.png@0";
		// The new entry always goes first and the others shift down. An entry for the same volume
		// is removed wherever it sits, and at most three are kept.
		assertArrayEquals(new String[] { now, "", "" }, leave("", "", ""));
		assertArrayEquals(new String[] { now, a, "" }, leave(a, "", ""));
		assertArrayEquals(new String[] { now, a, b }, leave(same, a, b));
		assertArrayEquals(new String[] { now, a, b }, leave(a, same, b));
		// Another volume of the same series is another entry.
		assertArrayEquals(new String[] { now, a, b }, leave(a, b, c));
	}
	
	@Test
	public void goToPageChecksTheEntryAndMoves() throws Exception {
		Story story = open(IMAGES + "s1.png", IMAGES + "s2.png", IMAGES + "s3.png").get();
		shadowOf(story).clickMenuItem(R.id.menu_go_to);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The hint names the range from 1 to the page count.
		assertEquals("Enter a page from 1 to 3", ((TextView) dialog.findViewById(R.id.hint)).getText().toString());
		// Empty or non-numeric text gets the digit toast, and numbers outside 1 to 3 get the
		// no-such-page toast. Either one leaves the dialog open.
		String[][] entries = { { "", "Enter a page number." }, { "2a", "Enter a page number." },
				{ "0", "There is no such page." }, { "4", "There is no such page." } };
		for (String[] entry : entries) {
			((EditText) dialog.findViewById(R.id.content)).setText(entry[0]);
			dialog.findViewById(R.id.OK).performClick();
			assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		((EditText) dialog.findViewById(R.id.content)).setText("3");
		dialog.findViewById(R.id.OK).performClick();
		// Page 3 entered moves the pager to zero-based item 2 and closes the dialog.
		assertEquals(2, story.pager.getCurrentItem());
		assertFalse(dialog.isShowing());
		shadowOf(story).clickMenuItem(R.id.menu_go_to);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(story).clickMenuItem(R.id.menu_go_first);
		assertEquals(0, story.pager.getCurrentItem());
	}
	
	@Test
	public void goToPageFindsNoPageBeforeThePagesArrive() throws Exception {
		// No page list is served.
		Story story = Robolectric.buildActivity(Story.class, new Intent().putExtra("BIF", BIF).putExtra("VIF", VIF)).setup().get();
		waitFor(() -> "The list could not be loaded. Check your connection.".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(story).clickMenuItem(R.id.menu_go_to);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no pages the range reads "1 to 0", so every entry is refused.
		assertEquals("Enter a page from 1 to 0", ((TextView) dialog.findViewById(R.id.hint)).getText().toString());
		((EditText) dialog.findViewById(R.id.content)).setText("1");
		dialog.findViewById(R.id.OK).performClick();
		assertEquals("There is no such page.", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void backForgetsThePagesFadedIn() throws Exception {
		image("back1.png");
		// The second visit shows that back forgot the page already faded in.
		for (int visit = 0; visit < 2; visit++) {
			Story story = open(IMAGES + "back1.png").get();
			ImageView page = page(story, 0);
			waitForImage(page);
			// A page shown for the first time since back fades in twice: by the displayer and by
			// the listener that records it.
			assertEquals(2, shadowOf(page).getAnimations().size());
			// Back must finish the screen and clear the record of pages shown, so the next visit
			// again counts two animations.
			story.onBackPressed();
			assertTrue(story.isFinishing());
		}
	}
}
