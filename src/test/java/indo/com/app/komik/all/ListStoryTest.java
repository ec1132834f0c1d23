/*
 * Tests of ListStory, the screen listing one series' volumes. It is opened with a BIF extra,
 * fetches sum/<id>/cover.txt and shows one cover URL per line, two to a row. Tapping a cover must
 * start Story with VIF set to the volume number and cover URL, and with BIF passed on unchanged.
 */
package indo.com.app.komik.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ListStoryTest extends ContentTest {
	
	private static ListStory open(String bif) {
		return Robolectric.buildActivity(ListStory.class, new Intent().putExtra("BIF", bif)).setup().get();
	}
	
	/** The rows of series 5 when its cover.txt holds the given lines. */
	private ListAdapter volumes(String... covers) throws Exception {
		write("sum/5/cover.txt", covers);
		ListView list = (ListView) open("5@Epsilon@" + IMAGES + "e.png").findViewById(android.R.id.list);
		// The rows come from a background fetch, so the adapter is awaited rather than read at
		// once.
		waitFor(() -> list.getAdapter() != null);
		return list.getAdapter();
	}
	
	private static String title(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
	
	@Test
	public void volumesShowTheirCoversAndOpenTheTappedOne() throws Exception {
		// Only v2.png is served, so v1 stays a placeholder and only the second cell is awaited.
		image("v2.png");
		ListAdapter adapter = volumes(IMAGES + "v1.png", IMAGES + "v2.png");
		View row = adapter.getView(0, null, null);
		assertEquals("Volume 1", title(row, R.id.n1));
		assertEquals("Volume 2", title(row, R.id.n2));
		ImageView second = (ImageView) row.findViewById(R.id.b2);
		waitForImage(second);
		second.performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Story.class.getName(), opened.getComponent().getClassName());
		// The volume number is the line's 1-based position, so the second line gives 2.
		assertEquals("2@" + IMAGES + "v2.png", opened.getStringExtra("VIF"));
		assertEquals("5@Epsilon@" + IMAGES + "e.png", opened.getStringExtra("BIF"));
	}
	
	@Test
	public void blankSeriesIdFetchesNothing() throws Exception {
		// What a fetch without an id would ask for.
		write("sum/cover.txt", IMAGES + "v1.png");
		// A blank id before the first @ must not lead to a fetch of sum/cover.txt. After half a
		// second and an idle, the adapter is still unset.
		ListView list = (ListView) open(" @Blank@" + IMAGES + "e.png").findViewById(android.R.id.list);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list.getAdapter());
	}
	
	@Test
	public void linesSplitIntoRowsOfTwo() throws Exception {
		// Rows are half the line count rounded up: four lines make 2 rows and five make 3, the
		// last with only a left cell.
		ListAdapter even = volumes("1", "2", "3", "4");
		assertEquals(2, even.getCount());
		View full = even.getView(1, null, null);
		assertEquals("Volume 3", title(full, R.id.n1));
		assertEquals("Volume 4", title(full, R.id.n2));
		ListAdapter odd = volumes("1", "2", "3", "4", "5");
		assertEquals(3, odd.getCount());
		assertEquals(View.VISIBLE, odd.getView(1, null, null).findViewById(R.id.b2).getVisibility());
		// The last row may reuse a row that had a right cell: that cell is emptied and hidden.
		View last = odd.getView(2, odd.getView(0, null, null), null);
		assertEquals("Volume 5", title(last, R.id.n1));
		assertEquals("", title(last, R.id.n2));
		assertEquals(View.INVISIBLE, last.findViewById(R.id.b2).getVisibility());
		assertFalse(last.findViewById(R.id.b2).hasOnClickListeners());
	}
}
