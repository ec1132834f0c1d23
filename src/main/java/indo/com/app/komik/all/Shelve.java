/*
 * Displays the series list as a two-column grid of covers, with up to three saved bookmarks in a
 * row above it. onCreate shows a StartApp splash, finds its views and starts ShelveLoadTask on a
 * fixed URL. The task reads each line into seriesLines and its "@" split into seriesParts. Field 1
 * of each split is shown as the title and field 2 is loaded as the cover. Tapping a cover opens
 * ListStory with the whole line as "BIF"; ListStory uses field 0 as the series id. Bookmarks in
 * "SRB1".."SRB3" open Story directly. ShelveFadeListener keeps its own static shownUrls, separate
 * from ListStory's.
 */
package indo.com.app.komik.all;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;

import indo.com.app.komik.all.base.BaseClass;
import indo.com.app.komik.all.base.UrlParts;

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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class Shelve extends BaseClass {	
	/**
	 * Each entry is the "@" split of the seriesLines entry at the same index.
	 */
	private List<String[]> seriesParts;
	/**
	 * The raw lines, used as cover tags and passed whole to ListStory.
	 */
	private List<String> seriesLines;
	private ShelveAdapter adapter = null;
	private ListView listView;
	private TextView volumeText1,volumeText2,volumeText3;
	private ImageView cover1,cover2,cover3;
	private LinearLayout bookmarkRow, bookmarkCell1, bookmarkCell2, bookmarkCell3;
	
	DisplayImageOptions imageOptions;
	
	View.OnClickListener openSeriesClick = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {			
			// For a line "x@T@u", the grid shows title "T" and cover "u", and ListStory reads "x"
			// as the id.
			String seriesInfo = view.getTag().toString();
			Intent intent = new Intent(Shelve.this, ListStory.class);			
			intent.putExtra("BIF", seriesInfo);
			startActivity(intent);	
		}
    };
    
    View.OnClickListener openBookmarkClick = new View.OnClickListener() {
		public final void onClick(View view) {
			String[] fields = view.getTag().toString().split("@");
			Intent intent = new Intent(Shelve.this, Story.class);
			// Appending the char '@' builds text only because the left operand is already a
			// String. With two chars on the left it would add their numeric values instead.
			intent.putExtra("BIF", fields[0] + '@' + fields[1] + '@' + fields[2]);
			intent.putExtra("VIF", fields[3] + '@' + fields[4] + '@' + fields[5]);
			startActivity(intent);			
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView with the saved state, so the splash covers this screen as
		// it starts.
		StartAppAd.showSplash(this, savedInstanceState);
		setContentView(R.layout.shelve);
		
		imageOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.showImageOnFail(R.drawable.offline)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageForEmptyUri(R.drawable.offline)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new SimpleBitmapDisplayer())
		.build();
	
		listView 	= (ListView) this.findViewById(android.R.id.list);
		
		bookmarkRow	= (LinearLayout) findViewById(R.id.rl);
		bookmarkCell1	= (LinearLayout) findViewById(R.id.rl1);
		bookmarkCell2	= (LinearLayout) findViewById(R.id.rl2);
		bookmarkCell3	= (LinearLayout) findViewById(R.id.rl3);
		
		hintView 	= (TextView) findViewById(R.id.hint);
		
		volumeText1	= (TextView) findViewById(R.id.rn1);
		volumeText2	= (TextView) findViewById(R.id.rn2);
		volumeText3	= (TextView) findViewById(R.id.rn3);
	
		cover1 		= (ImageView) findViewById(R.id.rb1);
		cover2 		= (ImageView) findViewById(R.id.rb2);
		cover3 		= (ImageView) findViewById(R.id.rb3);
	
		scheduleHint();
		
		// The URL has no per-series part: base/firstPathPart/secondPathPart followed by the
		// extension. It is started after the view lookups, but onPostExecute cannot run before
		// onCreate returns in any case.
		new ShelveLoadTask().execute(new String(UrlParts.baseUrl) + '/' + new String(UrlParts.firstPathPart) + '/' + new String(UrlParts.secondPathPart) + new String(UrlParts.fileExtension));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Clears the record so covers fade in again on the next visit.
		ShelveFadeListener.shownUrls.clear();
		// The ad library is told of the back press before super finishes the activity.
		startAppAd.onBackPressed();
		super.onBackPressed();
	}
	
	@Override	
	protected void onDestroy() {	
		// A null listView makes a late onPostExecute skip attaching the adapter.
		imageOptions = null;
		adapter = null;
		listView = null;
		volumeText1 = null;
		volumeText2 = null;
		volumeText3 = null;
		cover1 = null;
		cover2 = null;
		cover3 = null;
		bookmarkCell1 = null;
		bookmarkCell2 = null;
		bookmarkCell3 = null;
		bookmarkRow = null;
		System.gc();
		super.onDestroy();
	}		

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.menu_go_first);
		menu.removeItem(R.id.menu_go_to);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    switch (item.getItemId()) {
	      case R.id.menu_about:
	    	showAboutDialog();
	    	result = true;
	        break;
	    }	    
	    return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so bookmarks saved while this screen was paused appear when it
		// returns.
		prefs = getSharedPreferences("bv_prefs", MODE_PRIVATE);
		String lastBookmark1 = prefs.getString("SRB1", "");
		String lastBookmark2 = prefs.getString("SRB2", "");
		String lastBookmark3 = prefs.getString("SRB3", "");
		
		// SRB2 is read only when SRB1 is set, and SRB3 only when SRB2 is set. Index 3 is the label
		// and index 4 goes to imageLoader.displayImage.
		if(TextUtils.isEmpty(lastBookmark1)) {
			bookmarkRow.setVisibility(View.GONE);
		}
		else {
			bookmarkRow.setVisibility(View.VISIBLE);
			bookmarkCell1.setVisibility(View.VISIBLE);
			String[] bookmark = lastBookmark1.split("@");
			volumeText1.setText("Vol. " + bookmark[3].trim());
	
			cover1.setTag(lastBookmark1);
	        cover1.setOnClickListener(openBookmarkClick);
			
			// Each bookmark gets a new listener, but the shown-URL record is shared through the
			// static list.
			imageLoader.displayImage(bookmark[4].trim(), cover1, imageOptions, new ShelveFadeListener());
			
			if(TextUtils.isEmpty(lastBookmark2)) {
				bookmarkCell2.setVisibility(View.GONE);
				bookmarkCell3.setVisibility(View.GONE);
			}
			else {
				bookmarkCell2.setVisibility(View.VISIBLE);
				
				String[] bookmark2 = lastBookmark2.split("@");
				volumeText2.setText("Vol. " + bookmark2[3].trim());				
				cover2.setTag(lastBookmark2);
		         
				cover2.setOnClickListener(openBookmarkClick);
				imageLoader.displayImage(bookmark2[4].trim(), cover2, imageOptions, new ShelveFadeListener());
		
				if(TextUtils.isEmpty(lastBookmark3)) {
					bookmarkCell3.setVisibility(View.GONE);
				}
				else {
					bookmarkCell3.setVisibility(View.VISIBLE);
					
					String[] bookmark3 = lastBookmark3.split("@");
					volumeText3.setText("Vol. " + bookmark3[3].trim());				
					cover3.setTag(lastBookmark3);
			         	     
					cover3.setOnClickListener(openBookmarkClick);
					imageLoader.displayImage(bookmark3[4].trim(), cover3, imageOptions, new ShelveFadeListener());
				}
			}
		}
		// Redraws rows once a download has produced an adapter; before that, adapter is null.
		if(adapter != null){ adapter.notifyDataSetChanged(); }
	}
	
	private final class ShelveLoadTask extends AsyncTask<String, String, String> {
		@Override
		protected final String doInBackground(String... urls) {
			return loadList(urls);
		}
		
		/**
		 * Errors are logged and swallowed; the list state is left in the fields.
		 */
		private String loadList(String... urls) {
			try {
				readLines(urls[0]);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
		private void readLines(String address) {
			InputStream is = null;
			try {
		        URL url = new URL(address);
		        URLConnection conn = url.openConnection();
		        is = new BufferedInputStream(conn.getInputStream());
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String line;
		        seriesLines = new ArrayList<String>();
		        // seriesParts is kept parallel to seriesLines, so the same index holds a line and
		        // its "@" split. Both are rebuilt together before the loop.
		        seriesParts = new ArrayList<String[]>();
		        while ((line = reader.readLine()) != null) {
		        	seriesLines.add(line);
		        	// getView needs at least three fields per line. A line such as "abc" splits to
		        	// one field, so reading [1] throws there and is caught, leaving that row
		        	// partly filled.
		        	seriesParts.add(line.split("@"));
		        }
			}
			catch(IOException ioe) {
				// Shows the connect_offline toast, then logs the exception.
				showToast(R.string.connect_offline);
				ioe.printStackTrace();
			}
			catch(Exception e) {
				showToast(R.string.connect_offline);
				e.printStackTrace();
			}
			finally {
				// Closed on failure too, not only after the last line.
				try {
					if(is != null) { is.close(); }
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		@Override
		protected final void onPostExecute(String result) {			
			// No adapter is attached when the download failed before any line was read or returned
			// nothing.
			if(listView != null && seriesLines != null && seriesLines.size() > 0) {
				adapter = new ShelveAdapter();
				listView.setAdapter(adapter);
			}
		}
	}

	final class ShelveAdapter extends BaseAdapter {
		@Override
		public final int getCount() {
			// This is the row count, rounded up. Seven series give 7/2 + 1 = 4 rows.
			return seriesLines.size() % 2 == 0 ? seriesLines.size()/2 : (seriesLines.size()/2)+1;
		}
				
		@Override
		public final Object getItem(int position) {
			return position;
		}
		
		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		private final class ShelveViewHolder {
			public TextView leftTitle;
			public TextView rightTitle;
			public ImageView leftCover;
			public ImageView rightCover;
		}
		
		private ImageLoadingListener fadeListener = new ShelveFadeListener();
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ShelveViewHolder holder = null;
			if (convertView == null) {
				// Inflates only when there is no recycled row; otherwise the holder comes back
				// from the tag.
				convertView = getLayoutInflater().inflate(R.layout.shelve_item, parent, false);
			
				holder = new ShelveViewHolder();
				holder.leftTitle 		= (TextView) convertView.findViewById(R.id.n1);
				holder.rightTitle 	=  (TextView) convertView.findViewById(R.id.n2);
				holder.leftCover 		= (ImageView) convertView.findViewById(R.id.b1);
				holder.rightCover 	= (ImageView) convertView.findViewById(R.id.b2);
				convertView.setTag(holder);
			}
			else {
				holder = (ShelveViewHolder) convertView.getTag();
			}
			
			try {
				if(position + 1 <= getCount()) {
					// Row p shows series 2p and 2p+1. For example, row 1 shows indexes 2 and 3.
					holder.leftTitle.setText(seriesParts.get(position * 2)[1].trim());
					
					//the whole line is the tag and is handed on to ListStory as BIF
					holder.leftCover.setTag(seriesLines.get(position * 2));
			         
					holder.leftCover.setOnClickListener(openSeriesClick);
					imageLoader.displayImage(seriesParts.get(position * 2)[2].trim(), holder.leftCover, imageOptions, fadeListener);
					
					//We have series stored in odd or even number
					if(seriesLines.size() % 2 == 0 || position != getCount() - 1) {
						holder.rightTitle.setText(seriesParts.get((position * 2) + 1)[1].trim());
						holder.rightTitle.setVisibility(View.VISIBLE);
						holder.rightCover.setVisibility(View.VISIBLE);
						holder.rightCover.setTag(seriesLines.get((position * 2) + 1));
						holder.rightCover.setOnClickListener(openSeriesClick);
						imageLoader.displayImage(seriesParts.get((position * 2) + 1)[2].trim(), holder.rightCover, imageOptions, fadeListener);
					}
					else {
						// Clears a recycled right cell and cancels its pending load so an earlier
						// series cannot show or be tapped there.
						holder.rightTitle.setText("");
						holder.rightTitle.setVisibility(View.INVISIBLE);
						holder.rightCover.setBackgroundResource(0);
						holder.rightCover.setOnClickListener(null);
						holder.rightCover.setVisibility(View.INVISIBLE);
						imageLoader.cancelDisplayTask(holder.rightCover);
					}
				}
			}
			catch(Exception e) { e.printStackTrace(); }
			return convertView;
		}
	}
	private static final class ShelveFadeListener extends SimpleImageLoadingListener {		
		/**
		 * Shared by every ShelveFadeListener and cleared in onBackPressed. A URL fades in only on
		 * its first non-null load until then.
		 */
		static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());
		
		public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				boolean shouldAnimate = !shownUrls.contains(imageUri);
				if (shouldAnimate) {
					// Fades the view in over 250 ms.
					FadeInBitmapDisplayer.animate(view, 250);
					shownUrls.add(imageUri);
				}
			}
		}		
	}
}
