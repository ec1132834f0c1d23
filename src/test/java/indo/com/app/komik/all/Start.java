/*
 * Runs the app outside a device. main stores the folder and runs the single test method through
 * JUnitCore, which gives Robolectric its Android runtime. start serves that folder, builds
 * whatever activity the manifest's launch intent names, polls for the list adapter and then prints
 * the title, the shown bookmarks and each row. The exit status is 0 only when that run succeeded.
 */
package indo.com.app.komik.all;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, with Robolectric as its host: serves a content folder
 * (stubs/sample, or the one given) with the content stand-in, launches the manifest's launcher
 * activity, waits until the shelf has loaded and prints what the screen shows. Not a test: it
 * asserts nothing. Run it with: mvn -q test-compile exec:java [-Dexec.args=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	public static void main(String[] args) {
		// A system property carries the folder because JUnitCore constructs the test class itself
		// and passes it no arguments.
		System.setProperty("start.folder", args.length > 0 ? args[0] : "stubs/sample");
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
	
	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(new File(System.getProperty("start.folder")));
		Application application = RuntimeEnvironment.getApplication();
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// The launcher is looked up by name from the package manager, so changing the manifest's
		// launcher changes what starts here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Up to 200 rounds of 50 ms, about ten seconds. If no list arrives, the run goes on and
		// reports an empty shelf instead of failing.
		for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println(activity.getTitle() + ": " + activity.getClass().getSimpleName());
		int[] bookmarks = { R.id.rn1, R.id.rn2, R.id.rn3 };
		for (int id : bookmarks) {
			TextView label = (TextView) activity.findViewById(id);
			// isShown is false when the label or any parent, such as a hidden bookmark row, is not
			// visible.
			if (label.isShown()) {
				System.out.println("bookmark: " + label.getText());
			}
		}
		ListAdapter adapter = list.getAdapter();
		for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
			View view = adapter.getView(row, null, list);
			TextView left = (TextView) view.findViewById(R.id.n1);
			TextView right = (TextView) view.findViewById(R.id.n2);
			// The right name is printed only when visible, so a lone last series shows alone.
			System.out.println("row " + (row + 1) + ": " + left.getText()
					+ (right.getVisibility() == View.VISIBLE ? " | " + right.getText() : ""));
		}
		if (adapter == null) {
			System.out.println("the shelf is empty");
		}
		server.stop();
	}
}
