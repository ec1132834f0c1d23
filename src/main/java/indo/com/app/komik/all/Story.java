/*
 * Shows one volume of a series as swipeable, zoomable page images. onCreate builds a text-list
 * address from the first field of each of the two extras and starts PageFetchTask, which reads the
 * response line by line into pageUrls. onPostExecute then hands that list to PagePagerAdapter,
 * whose pages load each URL into a PhotoView through the shared image loader. The pager position
 * is stored in the "bv_prefs" preferences in onPause and restored when the list arrives or the
 * screen resumes; onPause also shifts the recent-reading entries SRB1 to SRB3. The go-to menu
 * takes a 1-based page number, while the pager counts from 0.
 */
package indo.com.app.komik.all;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import indo.com.app.komik.all.base.BaseClass;
import indo.com.app.komik.all.base.UrlParts;
import indo.com.app.komik.all.views.MyViewPager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Relies on BaseClass for prefs, prefsEditor, imageLoader, hintView, showToast, scheduleHint and
 * showAboutDialog.
 */
public class Story extends BaseClass {

	/**
	 * Static so the static PhotoLoadListener can write it; it holds whichever page view was
	 * instantiated or finished loading last, which need not be the visible page.
	 */
	private static PhotoView currentPhoto;
	private View pageView;
	
	ViewPager pager;
	
	DisplayImageOptions imageOptions;
	
	String[] seriesParts, volumeParts;
	String seriesId, volumeId, seriesInfo, volumeInfo;
	/**
	 * Null until PageFetchTask assigns it on its background thread; it then holds one entry per
	 * response line, in response order.
	 */
	List<String> pageUrls;
	
	/**
	 * Zero-based pager index, the same number that is saved under the series and volume key.
	 */
	int currentPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story);

		Bundle extras = getIntent().getExtras();
		// Both extras hold '@'-separated fields. Only the first trimmed field of each is used for
		// the fetch and the saved-page key, but the full strings go into the recent list.
		seriesInfo = extras.getString("BIF");
		seriesParts = seriesInfo.split("@");
		volumeInfo = extras.getString("VIF");
		volumeParts = volumeInfo.split("@");
		
		seriesId = seriesParts[0].trim();
		volumeId = volumeParts[0].trim();
		if (!(TextUtils.isEmpty(volumeId) || TextUtils.isEmpty(seriesId))) {
			// Request path is <baseUrl>/<firstPathPart>/<seriesId>/<volumeId><fileExtension>, e.g.
			// series "12" with volume "7" ends in "/12/7" followed by the extension.
			new PageFetchTask()
					.execute(new StringBuilder()
							.append(new String(UrlParts.baseUrl)).append('/')
							.append(new String(UrlParts.firstPathPart))
							.append('/').append(seriesId).append("/")
							.append(volumeId)
							.append(new String(UrlParts.fileExtension))
							.toString());
		}
		
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnFail(R.drawable.ic_empty)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.displayer(new FadeInBitmapDisplayer(250))
				.build();
		pager = (MyViewPager) findViewById(R.id.pager);
		hintView = (TextView) findViewById(R.id.hint);
		// hintView must be assigned before this call, because the delayed task started here
		// animates it 2.5 seconds later.
		scheduleHint();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped on the first resume, when the list has not arrived yet; onPostExecute restores
		// the position in that case.
		if (!(pageUrls == null || pageUrls.size() <= 0)) {
			currentPage = loadSavedPage(seriesId, volumeId);
			try {
				pager.setCurrentItem(currentPage);
			} catch (Exception ex) {
				currentPage = 0;
				pager.setCurrentItem(currentPage);
			}
		}
	}

	@Override
	protected void onPause() {
		// Read before the preferences are written, so the stored index is the page on screen when
		// the activity is paused.
		currentPage = pager.getCurrentItem();
		prefs = getSharedPreferences("bv_prefs", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Position key is "seriesId@volumeId", the same key loadSavedPage reads.
		prefsEditor.putInt(new StringBuilder()
				.append(seriesId).append('@').append(volumeId).toString(), currentPage);
		
		// Remember the most recently read stories, newest in SRB1
		String srb1 = prefs.getString("SRB1", "");
		String srb2 = prefs.getString("SRB2", "");
		
		// SRB1 always receives the current entry "seriesInfo@volumeInfo@page". Index 0 of a
		// stored entry is compared with seriesId, index 3 with volumeId.
		if (TextUtils.isEmpty(srb1)) {
			// With no recent entry yet, only SRB1 is written and SRB2 and SRB3 stay as they were.
			prefsEditor.putString("SRB1", new StringBuilder().append(seriesInfo).append('@').append(volumeInfo).append('@').append(currentPage).toString());
		} else {
			String[] bookmark = srb1.split("@");
			if (seriesId.trim().equals(bookmark[0].trim()) && volumeId.trim().equals(bookmark[3].trim())) {
				prefsEditor.putString("SRB1", new StringBuilder().append(seriesInfo).append('@').append(volumeInfo).append('@').append(currentPage).toString());
			} else {
				// Rotation example: with SRB1 = A and SRB2 = B, reading a new story C gives SRB1 =
				// C, SRB2 = A, SRB3 = B, so the oldest entry falls off.
				prefsEditor.putString("SRB1", new StringBuilder().append(seriesInfo).append('@').append(volumeInfo).append('@').append(currentPage).toString());
				if (TextUtils.isEmpty(srb2)) {
					prefsEditor.putString("SRB2", srb1);
				} else {
					bookmark = srb2.split("@");
					if (seriesId.trim().equals(bookmark[0].trim()) && volumeId.trim().equals(bookmark[3].trim())) {
						// If SRB2 already holds the current story, it takes the old SRB1 and SRB3
						// is left untouched, so the current story appears only once in the list.
						prefsEditor.putString("SRB2", srb1);
					} else {
						prefsEditor.putString("SRB2", srb1);
						prefsEditor.putString("SRB3", srb2);
					}
				}
			}
		}
		// commit writes synchronously, so the position and the list are stored before
		// super.onPause returns.
		prefsEditor.commit();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Emptying the list makes the fade-in play again the next time any of these pages is
		// opened.
		PhotoLoadListener.loadedUrls.clear();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		seriesParts = null;
		volumeParts = null;
		currentPhoto = null;
		pageView = null;
		imageOptions = null;
		pager = null;
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
			case R.id.menu_go_to: {
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.go_dialog);
				dialog.setTitle(R.string.menu_go_to);

				Button okButton = (Button) dialog.findViewById(R.id.OK);
				Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
				TextView hint = (TextView) dialog.findViewById(R.id.hint);
				// The hint shows the page count, the upper bound of the 1-based range; it is 0 until
				// the list arrives.
				String hintText = new StringBuilder()
						.append(getApplicationContext()
								.getResources()
								.getString(
										R.string.dialog_goto_lastpage_hint))
						.append(" ").append(pageUrls == null ? 0 : pageUrls.size()).toString();
				hint.setText(hintText);

				okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								String raw = ((EditText) dialog
										.findViewById(R.id.content)).getText()
										.toString();
								// isDigitsOnly rejects a sign, so "-3" gets the digit error and
								// "0" gets the range error.
								if (!TextUtils.isEmpty(raw)
										&& TextUtils.isDigitsOnly(raw)) {
									int index;
									try {
										index = Integer.parseInt(raw);
									} catch (NumberFormatException e) {
										// Too many digits for an int: out of range, like 0.
										index = 0;
									}
									if (index > 0 && pageUrls != null && index <= pageUrls.size()) {
										// Input "5" with 20 pages moves the pager to index 4; the
										// dialog stays open after a bad number.
										pager.setCurrentItem(index - 1);
										dialog.dismiss();
									} else {
										Toast.makeText(Story.this,
												R.string.error_range,
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(Story.this,
											R.string.error_digit,
											Toast.LENGTH_SHORT).show();
								}
							}
						});

				cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								dialog.dismiss();
							}
						});

				dialog.show();
				res = true;
			}
				break;
			case R.id.menu_go_first: {
				// The new index is stored as the current page too, so a pause right after this
				// saves page 0.
				currentPage = 0;
				pager.setCurrentItem(currentPage);
				res = true;
			}
				break;
			case R.id.menu_about: {
				showAboutDialog();
				res = true;
			}
				break;
			default:
				// Returning false leaves unknown items to other handlers.
				res = false;
				break;
		}
		return res;
	}

	/**
	 * Returns 0 when nothing is saved for this series and volume.
	 */
	private int loadSavedPage(String seriesId, String volumeId) {
		prefs = getSharedPreferences("bv_prefs", MODE_PRIVATE);
		// The key format must match the one onPause writes.
		return prefs.getInt(new StringBuilder().append(seriesId).append('@')
				.append(volumeId).toString(), 0);
	}

	/**
	 * The result string carries nothing; the page list reaches the UI thread through the pageUrls
	 * field.
	 */
	private final class PageFetchTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected final String doInBackground(String... urls) {
			try {
				String pagesUrl = urls[0];
				InputStream in = null;
				try {
					URL url = new URL(pagesUrl);
					URLConnection urlConnection = url.openConnection();
					in = new BufferedInputStream(urlConnection.getInputStream());
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					// The new list is assigned before reading, so a failure partway through keeps
					// the lines read so far.
					pageUrls = new ArrayList<String>();
					String line = null;
					while ((line = reader.readLine()) != null) {
						pageUrls.add(line);
					}
				} catch (IOException e1) {
					showToast(R.string.connect_offline);
					e1.printStackTrace();
				} catch (Exception e2) {
					showToast(R.string.connect_offline);
					e2.printStackTrace();
				} finally {
					// Closed on failure too; an error in closing goes to the outer catch.
					if (in != null) {
						in.close();
					}
				}
			} catch (Exception e3) {
				e3.printStackTrace();
			}
			// The same empty result is returned on success and on failure; onPostExecute decides
			// by looking at pageUrls.
			return "";
		}

		@Override
		protected final void onPostExecute(String arg) {
			// An empty or failed fetch leaves the pager without an adapter, and so does a list that
			// arrives after onDestroy.
			if (pager != null && pageUrls != null && pageUrls.size() > 0) {
				// The adapter keeps a reference to the same list object, so its count is the
				// list's size.
				pager.setAdapter(new PagePagerAdapter(pageUrls));
				currentPage = loadSavedPage(seriesId, volumeId);
				try {
					pager.setCurrentItem(currentPage);
				} catch (Exception ex) {
					currentPage = 0;
					pager.setCurrentItem(currentPage);
				}
			}
		}
	}
	
	/**
	 * Creates one inflated page per position and shows it in the pager; each page shows its own
	 * progress bar while the image loads.
	 */
	private final class PagePagerAdapter extends PagerAdapter {
		private List<String> pageUrls;
		private LayoutInflater inflater;

		PagePagerAdapter(List<String> pageUrls) {
			this.pageUrls = pageUrls;
			inflater = getLayoutInflater();
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public final int getCount() {
			return pageUrls.size();
		}

		@Override
		public final Object instantiateItem(final ViewGroup view, final int position) {
			// The page is inflated without being attached and tagged with its position; the view
			// is also the key object returned to the pager.
			pageView = inflater.inflate(R.layout.pager_item, view, false);
			pageView.setTag(position);
			currentPhoto = (PhotoView) pageView
					.findViewById(R.id.image);
			final ProgressBar progressBar = (ProgressBar) pageView
					.findViewById(R.id.progress);
			// The anonymous PhotoLoadListener keeps the first-load fade from its superclass and
			// adds handling of the progress bar.
			imageLoader.displayImage(pageUrls.get(position),
					currentPhoto, imageOptions, new PhotoLoadListener() {
						@Override
						public final void onLoadingStarted(String imageUri, View view) {
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setSecondaryProgress(0);
						}

						@Override
						public final void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// The superclass call runs the first-load fade and records the URI
							// before the progress bar is hidden.
							super.onLoadingComplete(imageUri, view, loadedImage);
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// The superclass is not called on failure, so a failed URI is not
							// recorded and no fade runs for it.
							showToast(R.string.offline);
							progressBar.setVisibility(View.GONE);
						}

					}, new ImageLoadingProgressListener() {
						@Override
						public final void onProgressUpdate(String imageUri, View view,
								int current, int total) {
							// Example: 300 of 1200 bytes sets the progress to 25 and the secondary
							// progress to 30.
							progressBar.setProgress(Math.round(100.0f
									* current / total));
							progressBar.setSecondaryProgress(Math.round(100.0f
									* current / total)
									+ 5);
						}
					});
			// Index 0 puts the new page first among the container's children.
			view.addView(pageView, 0);
			return pageView;
		}

		@Override
		public final boolean isViewFromObject(View view,
				Object object) {
			// Identity holds because instantiateItem returns the page view itself.
			return view.equals(object);
		}
		
		@Override
		public final CharSequence getPageTitle(int position) {
			// Position 0 of 12 pages gives "1 / 12".
			return new StringBuilder()
					.append(position + 1)
					.append(" / ").append(pageUrls.size()).toString();
		}
	}

	/**
	 * Calls FadeInBitmapDisplayer.animate with 250 only on the first successful load of each URI;
	 * a null bitmap is ignored.
	 * The list is synchronized and cleared in onBackPressed.
	 */
	private static class PhotoLoadListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so the record of loaded URIs outlives a single activity until onBackPressed
		 * empties it.
		 */
		static final List<String> loadedUrls = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri,
				View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				// Only a non-null bitmap updates currentPhoto; failed loads leave it as it was.
				currentPhoto = (PhotoView) view;
				boolean firstDisplay = !loadedUrls.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(
							currentPhoto, 250);
					loadedUrls.add(imageUri);
				}
			}
		}

	}
}
