/*
 * Robolectric tests of what every BaseClass screen shares: one reused toast, the offline toasts
 * after failed fetches, the no-connection dialog, the About dialog's links and the sliding hint.
 * Each test builds Shelve, ListStory or Story activities against the folder that ContentTest
 * serves, so files written under sum/ become the content those screens fetch. Dialog answers and
 * delayed UI steps run only when Robolectric's main looper is idled. waitFor polls while
 * background loads finish.
 */
package indo.com.app.komik.all;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import indo.com.app.komik.all.base.BaseClass;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BaseClassTest extends ContentTest {
	
	/**
	 * Used for string lookups, for the connectivity shadow and for the record of activities
	 * started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	
	/**
	 * Opens volume 2 of series 3. BIF joins id, title and cover URL with @, and VIF joins volume
	 * number and volume cover. Story reads sum/3/2.txt for this pair, which is why the
	 * missing-image case writes that file.
	 */
	private static Intent volume() {
		return new Intent().putExtra("BIF", "3@Zeta@" + IMAGES + "z.png").putExtra("VIF", "2@" + IMAGES + "z2.png");
	}
	
	/** Dialog buttons answer through the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The click only posts the answer, and idling runs it so that the next assertion sees the
		// finished activity or the started intent.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void toastsShowTheirTextInOneToast() {
		BaseClass shelve = Robolectric.buildActivity(Shelve.class).setup().get();
		shelve.showToast(R.string.offline);
		assertEquals("This page could not be loaded.", ShadowToast.getTextOfLatestToast());
		Toast first = ShadowToast.getLatestToast();
		Robolectric.buildActivity(Story.class, volume()).setup().get().showToast(R.string.error_digit);
		assertEquals("Enter a page number.", ShadowToast.getTextOfLatestToast());
		// The second toast comes from another activity yet must be the very same Toast object, so
		// the screens share one toast whose text is replaced.
		assertSame(first, ShadowToast.getLatestToast());
	}
	
	@Test
	public void failedFetchesShowTheOfflineToasts() throws Exception {
		// connect_offline is the toast for a list that could not be fetched, while offline,
		// asserted below for a missing page image, is the one for a page.
		String listFailed = app.getString(R.string.connect_offline);
		// The shelf file is missing.
		Shelve shelve = Robolectric.buildActivity(Shelve.class).setup().get();
		// Nothing has been written yet, so sum/sum.txt answers 404 and the list never gets an
		// adapter.
		waitFor(() -> listFailed.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ListView) shelve.findViewById(android.R.id.list)).getAdapter());
		// A page image is missing.
		write("sum/3/2.txt", IMAGES + "missing.png");
		// missing.png is never written, so the page image answers 404 while the page list itself
		// loads.
		Robolectric.buildActivity(Story.class, volume()).setup();
		waitFor(() -> app.getString(R.string.offline).equals(ShadowToast.getTextOfLatestToast()));
		// The server is unreachable.
		stopServer();
		Story story = Robolectric.buildActivity(Story.class, volume()).setup().get();
		waitFor(() -> listFailed.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(story.pager.getAdapter());
	}
	
	@Test
	public void noConnectionOffersWifiSettingsOrExit() {
		// A null active network makes ConnectivityChecker report offline, which brings up the
		// dialog as the screen starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Each answer gets a fresh activity, since either button finishes it.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			BaseClass screen = Robolectric.buildActivity(Shelve.class).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("No connection", shadowOf(dialog).getTitle().toString());
			assertEquals(app.getString(R.string.no_connection_question), shadowOf(dialog).getMessage().toString());
			assertEquals(R.drawable.offline, shadowOf(dialog).getIconId());
			press(dialog, button);
			assertTrue(screen.isFinishing());
			// Positive must open the Wi-Fi settings as well as finishing, and negative only
			// finishes.
			Intent opened = shadowOf(app).getNextStartedActivity();
			if (button == DialogInterface.BUTTON_POSITIVE) {
				assertEquals(Settings.ACTION_WIFI_SETTINGS, opened.getAction());
			} else {
				assertNull(opened);
			}
		}
	}
	
	@Test
	public void aboutOffersContactAndStoreLinks() {
		// About is checked on all three screens. The links are then tested on the last dialog, the
		// one from Story.
		BaseClass[] screens = { Robolectric.buildActivity(Shelve.class).setup().get(),
				Robolectric.buildActivity(ListStory.class, volume()).setup().get(),
				Robolectric.buildActivity(Story.class, volume()).setup().get() };
		for (BaseClass screen : screens) {
			shadowOf(screen).clickMenuItem(R.id.menu_about);
			assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView contact = (TextView) dialog.findViewById(R.id.tv_contact_us);
		assertEquals("Questions or ideas? Write to comics@example.com", contact.getText().toString());
		// The contact line carries a link span whose URL is the bare address. Clicking it starts a
		// chooser.
		assertEquals("comics@example.com", ((Spanned) contact.getText()).getSpans(0, contact.length(), URLSpan.class)[0].getURL());
		contact.performClick();
		// The chooser wraps the mail intent in EXTRA_INTENT, so it is unwrapped here.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertArrayEquals(new String[] { "comics@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback on Comic Reader", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Negative opens the publisher search in the store, neutral opens this app's store page,
		// and positive only dismisses.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("market://search?q=pub:Comic Reader Team", shadowOf(app).getNextStartedActivity().getDataString());
		// Each answer closes the dialog, so About is opened again before the next button is
		// pressed.
		shadowOf(screens[2]).clickMenuItem(R.id.menu_about);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("market://details?id=indo.com.app.komik.all", shadowOf(app).getNextStartedActivity().getDataString());
		shadowOf(screens[2]).clickMenuItem(R.id.menu_about);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
	
	@Test
	public void hintSlidesAwayAfterTwoAndAHalfSeconds() {
		BaseClass screen = Robolectric.buildActivity(Shelve.class).setup().get();
		View hint = screen.findViewById(R.id.hint);
		// 2400 ms is just under the 2.5 s delay, so the hint is still fully shown. The next 1000
		// ms covers the delay and the slide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(1f, hint.getAlpha(), 0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.GONE, hint.getVisibility());
		// The hint ends 60 px up and transparent, and it is also removed from layout.
		assertEquals(-60f, hint.getTranslationY(), 0f);
		assertEquals(0f, hint.getAlpha(), 0f);
	}
}
