package indo.com.app.komik.all;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShelveTest extends ContentTest {
	
	@Test
	public void shelfShowsTwoSeriesARowAndOpensTheTappedOne() throws Exception {
		write("sum/sum.txt", "7@Alpha@" + IMAGES + "a.png", "8@Beta@" + IMAGES + "b.png", "9@Gamma@" + IMAGES + "c.png");
		image("a.png");
		image("b.png");
		image("c.png");
		Shelve shelve = Robolectric.buildActivity(Shelve.class).setup().get();
		ListView list = (ListView) shelve.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View last = list.getAdapter().getView(1, null, list);
		ImageView cover = (ImageView) first.findViewById(R.id.b1);
		waitFor(() -> cover.getDrawable() != null);
		// The served sample image is 120 px wide; the offline placeholder is 48.
		assertEquals(120, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		assertEquals("Alpha", ((TextView) first.findViewById(R.id.n1)).getText().toString());
		assertEquals("Beta", ((TextView) first.findViewById(R.id.n2)).getText().toString());
		assertEquals("Gamma", ((TextView) last.findViewById(R.id.n1)).getText().toString());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.b2).getVisibility());
		cover.performClick();
		Intent opened = shadowOf(shelve).getNextStartedActivity();
		assertEquals(ListStory.class.getName(), opened.getComponent().getClassName());
		assertEquals("7@Alpha@" + IMAGES + "a.png", opened.getStringExtra("BIF"));
	}
}
