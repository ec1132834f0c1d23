/*
 * Displays the volumes of one series as a two-column grid of covers, with up to three saved
 * bookmarks in a row above the grid. onCreate splits the "BIF" extra on "@" and takes field 0 as
 * the series id. It builds a URL from that id and starts ListStoryLoadTask, which reads the
 * response line by line into volumeLines on a background thread. onPostExecute then attaches
 * ListStoryAdapter. Each line serves as a cover image URI and goes into the tag that
 * openVolumeClick forwards to Story as "VIF". The static shownUrls set is shared by every
 * ListStoryFadeListener and makes only a URL's first load fade in. onBackPressed clears it.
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

public class ListStory extends BaseClass {
	/**
	 * One entry per downloaded line. It is null until readLines runs, is written on the background
	 * thread, and is read by the adapter only after onPostExecute has attached it.
	 */
	private List<String> volumeLines;
	private ListStoryAdapter adapter;
	private ListView listView;
	private String seriesId;
	private String[] seriesParts;
	/**
	 * The raw "BIF" extra, forwarded unchanged to Story when a volume is tapped.
	 */
	private String seriesInfo;
	private TextView volumeText1, volumeText2, volumeText3;
	private ImageView cover1, cover2, cover3;
	private LinearLayout bookmarkRow, bookmarkCell1, bookmarkCell2, bookmarkCell3;
	
	DisplayImageOptions imageOptions;
	
	View.OnClickListener openVolumeClick = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {			
			// The tag is set in getView as "N@line", where N is the 1-based volume number. For
			// example, "3@" followed by the third line becomes the "VIF" extra.
			String volumeInfo = view.getTag().toString();
			Intent intent = new Intent(ListStory.this, Story.class);			
			intent.putExtra("VIF", volumeInfo);
			intent.putExtra("BIF", seriesInfo);
			startActivity(intent);			
			// Shows the current ad, then requests another one for the next tap.
			startAppAd.showAd();
			startAppAd.loadAd();
		}
    };
    
    View.OnClickListener openBookmarkClick = new View.OnClickListener() {
		public final void onClick(View view) {
			// The tag is the whole stored bookmark and needs at least six "@" fields, or fields[5]
			// throws. "a@b@c@d@e@f" gives BIF "a@b@c" and VIF "d@e@f"; any fields past the sixth
			// are dropped.
			String[] fields = view.getTag().toString().split("@");
			Intent intent = new Intent(ListStory.this, Story.class);
			intent.putExtra("BIF", fields[0] + "@" + fields[1] + "@" + fields[2]);
			intent.putExtra("VIF", fields[3] + "@" + fields[4] + "@" + fields[5]);
			startActivity(intent);			
		}
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelve);
			
		// Requires the extras bundle and "BIF" to be present; otherwise this throws a
		// NullPointerException.
		seriesInfo = getIntent().getExtras().getString("BIF");
		seriesParts = seriesInfo.split("@");
		seriesId = seriesParts[0].trim();
		// An empty id starts no download, so the list never gets an adapter.
		if(!TextUtils.isEmpty(seriesId)) {
			// The URL has the form base/firstPathPart/id/ followed by volumeListPart and the
			// extension.
			new ListStoryLoadTask().execute(new String(UrlParts.baseUrl) + "/" + new String(UrlParts.firstPathPart) + "/" + seriesId + "/" + new String(UrlParts.volumeListPart) + new String(UrlParts.fileExtension));
		}
		
		// The offline drawable covers both failed loads and empty URIs. SimpleBitmapDisplayer
		// shows images without animation, so any fade comes only from ListStoryFadeListener.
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
		
		// The task above was started before these lookups, but that is harmless: onPostExecute
		// runs on the main thread and cannot run before onCreate returns.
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
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Emptying the shared record makes every URL eligible for FadeInBitmapDisplayer.animate
		// again on the next visit.
		ListStoryFadeListener.shownUrls.clear();
		super.onBackPressed();
	}
	
	@Override	
	protected void onDestroy() {	
		// Nulling listView means a download that finishes after destruction finds it null at the
		// onPostExecute check and attaches nothing.
		imageOptions = null;
		adapter = null;
		listView = null;
		seriesId = null;
		seriesParts = null;
		seriesInfo = null;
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
		// Leaves menu_about as the only item this screen handles.
		menu.removeItem(R.id.menu_go_first);
		menu.removeItem(R.id.menu_go_to);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than menu_about returns false without calling super.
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
		// Preferences are re-read on every resume, so bookmarks saved while this screen was paused
		// appear when it returns.
		prefs = getSharedPreferences("bv_prefs", MODE_PRIVATE);
		String lastBookmark1 = prefs.getString("SRB1", "");
		String lastBookmark2 = prefs.getString("SRB2", "");
		String lastBookmark3 = prefs.getString("SRB3", "");
		
		// Bookmarks are nested: SRB2 is shown only when SRB1 is set, and SRB3 only when SRB2 is
		// set. Each needs at least five "@" fields here, with index 3 used as the label and index
		// 4 passed to imageLoader.displayImage.
		if(TextUtils.isEmpty(lastBookmark1)) {
			bookmarkRow.setVisibility(View.GONE);
		}
		else {
			bookmarkRow.setVisibility(View.VISIBLE);
			bookmarkCell1.setVisibility(View.VISIBLE);
			
			String[] bookmark = lastBookmark1.split("@");
			volumeText1.setText("Vol. " + bookmark[3].trim());
	
			// The whole raw preference string is the tag; openBookmarkClick splits it again.
			cover1.setTag(lastBookmark1);
	        cover1.setOnClickListener(openBookmarkClick);
			
			// A new listener is made per bookmark, but they all share the static shownUrls.
			imageLoader.displayImage(bookmark[4].trim(), cover1, imageOptions, new ListStoryFadeListener());
			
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
				imageLoader.displayImage(bookmark2[4].trim(), cover2, imageOptions, new ListStoryFadeListener());
		
				if(TextUtils.isEmpty(lastBookmark3)) {
					bookmarkCell3.setVisibility(View.GONE);
				}
				else {
					bookmarkCell3.setVisibility(View.VISIBLE);
					
					String[] bookmark3 = lastBookmark3.split("@");
					volumeText3.setText("Vol. " + bookmark3[3].trim());				
					cover3.setTag(lastBookmark3);
			         	     
					cover3.setOnClickListener(openBookmarkClick);
					imageLoader.displayImage(bookmark3[4].trim(), cover3, imageOptions, new ListStoryFadeListener());
				}
			}
		}
		
		// The adapter stays null until a download succeeds. Otherwise visible rows are rebound,
		// which reapplies covers and listeners.
		if(adapter != null){ adapter.notifyDataSetChanged(); }
		startAppAd.onResume();
	}
	
	/**
	 * The String result is always "". Loaded data travels through the volumeLines field instead.
	 */
	private final class ListStoryLoadTask extends AsyncTask<String, String, String> {
		@Override
		protected final String doInBackground(String... urls) {
			return loadList(urls);
		}
		
		private String loadList(String... urls) {
			try {
				// readLines handles its own I/O failures. This catch receives anything else, such
				// as an empty urls array.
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
		        // The list is replaced before the first read. If reading fails midway, the lines
		        // read so far remain and are still shown. If the connection fails before this
		        // point, volumeLines stays as it was, null on a first load.
		        volumeLines = new ArrayList<String>();
		        
		        while ((line = reader.readLine()) != null) {
		        	volumeLines.add(line);
		        }
			}
			catch(IOException ioe) {
	    		// Shows the connect_offline toast for both network and other failures, then logs
	    		// the exception.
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
			// Checking for null and empty together means a failed or empty download attaches no
			// adapter, so getCount never runs on a null list.
			if(listView != null && volumeLines != null && volumeLines.size() > 0) {
				adapter = new ListStoryAdapter();
				listView.setAdapter(adapter);
			}
		}
	}

	final class ListStoryAdapter extends BaseAdapter {
		@Override
		public final int getCount() {
			// This is the row count, rounded up. Five lines give 5/2 + 1 = 3 rows, and four lines
			// give 2 rows.
			return volumeLines.size() % 2 == 0 ? volumeLines.size()/2 : (volumeLines.size()/2)+1;
		}
		
		@Override
		public final Object getItem(int position) {
			// Both the item and its id are just the position; rows are resolved through
			// volumeLines instead.
			return position;
		}
		
		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		private final class ListStoryViewHolder {
			public TextView leftTitle;
			public TextView rightTitle;
			public ImageView leftCover;
			public ImageView rightCover;
		}
		
		/**
		 * One listener serves every row; its only state is the static shownUrls.
		 */
		private ImageLoadingListener fadeListener = new ListStoryFadeListener();
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ListStoryViewHolder holder = null;
			// Inflates and looks up child views only for a new row. A recycled row brings its
			// holder back through its tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.shelve_item, parent, false);
			
				holder = new ListStoryViewHolder();
				holder.leftTitle 		= (TextView) convertView.findViewById(R.id.n1);
				holder.rightTitle 	=  (TextView) convertView.findViewById(R.id.n2);
				holder.leftCover 		= (ImageView) convertView.findViewById(R.id.b1);
				holder.rightCover 	= (ImageView) convertView.findViewById(R.id.b2);
				convertView.setTag(holder);
			}
			else {
				holder = (ListStoryViewHolder) convertView.getTag();
			}
			
			try {
				// Row p shows volumes 2p+1 and 2p+2 from line indexes 2p and 2p+1. For example, p
				// = 2 shows volumes 5 and 6 from indexes 4 and 5.
				if(position + 1 <= getCount()) {
					holder.leftTitle.setText("Volume " + ((position * 2) + 1));
					
					holder.leftCover.setTag((position * 2 + 1) + "@" + volumeLines.get(position * 2));
			        holder.leftCover.setOnClickListener(openVolumeClick);
					imageLoader.displayImage(volumeLines.get(position * 2), holder.leftCover, imageOptions, fadeListener);
					
					//We have volumes stored in odd or even number
					if(volumeLines.size() % 2 == 0 || position + 1 < getCount()) {
						holder.rightTitle.setText("Volume " + ((position * 2) + 2));
						holder.rightTitle.setVisibility(View.VISIBLE);
						holder.rightCover.setVisibility(View.VISIBLE);
						holder.rightCover.setTag(((position * 2) + 2) + "@" +  volumeLines.get((position * 2) + 1));
						holder.rightCover.setOnClickListener(openVolumeClick);
						imageLoader.displayImage(volumeLines.get((position * 2) + 1), holder.rightCover, imageOptions, fadeListener);
					}
					else {
						// A recycled row may still hold an earlier right cover, so it is blanked
						// and unclickable here. Its pending load is cancelled so a late image does
						// not appear in the hidden cell.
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
	private static final class ListStoryFadeListener extends SimpleImageLoadingListener {		
		/**
		 * This list is static and synchronized, so every instance and image-loader thread sees one
		 * shared record. Each contains check scans the whole list, which grows until onBackPressed
		 * clears it.
		 */
		static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());
		
		public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				// FadeInBitmapDisplayer.animate runs only for the first non-null bitmap delivered
				// for a given URL.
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
