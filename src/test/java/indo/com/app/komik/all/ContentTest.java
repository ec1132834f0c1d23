/*
 * Base for the Robolectric tests. Before each test a ContentServer starts serving a fresh
 * temporary folder, and after each test it stops, so subclasses only write the files a screen will
 * fetch. write and image place text lists and a sample picture under that folder. waitFor and
 * waitForImage poll the main looper while the app loads on its own threads.
 */
package indo.com.app.komik.all;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Serves a folder that each test fills with the content stand-in, as the app's server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ContentTest {
	
	/** Image URLs in the files the tests write; the stand-in serves them by path. */
	static final String IMAGES = "http://images.test/";
	
	@Rule
	public TemporaryFolder content = new TemporaryFolder();
	
	private ContentServer server;
	
	@Before
	public void startServer() throws IOException {
		server = new ContentServer(content.getRoot());
	}
	
	@After
	public void stopServer() {
		server.stop();
	}
	
	void write(String path, String... lines) throws IOException {
		File file = new File(content.getRoot(), path);
		// Nested paths such as sum/3/2.txt need their folders made first.
		file.getParentFile().mkdirs();
		// Lines are joined with \n, and no newline is added after the last one.
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}
	
	/** Serves a sample PNG at path. */
	void image(String path) throws IOException {
		File file = new File(content.getRoot(), path);
		file.getParentFile().mkdirs();
		// Without REPLACE_EXISTING the copy throws if the file exists, so each path takes one
		// image per test. The sample is read relative to the working directory.
		Files.copy(Paths.get("stubs/sample/sum/1/p1.png"), file.toPath());
	}
	
	/** Runs the main looper until condition holds, while the app's threads load. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 25 ms, about five seconds, before the final check fails with
		// "timed out".
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One more idle runs whatever the last load posted, so the final check sees it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}
	
	/** Waits until view shows the served image: 120 px wide, where the placeholders are 48. */
	static void waitForImage(ImageView view) throws InterruptedException {
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 120);
	}
}
