/*
 * Common base for the app's activities. It holds the shared image loader, one toast and the
 * preference handles, and on each resume it checks connectivity and offers to open Wi-Fi settings
 * or close the screen when offline. Subclasses call scheduleHint after assigning hintView; this
 * posts hideHintTask to the handler, and onDestroy removes it. The class also inflates the shared
 * options menu and builds the about dialog with its contact, listing and rating actions.
 */
package indo.com.app.komik.all.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import indo.com.app.komik.all.R;

@SuppressLint("ShowToast")
public abstract class BaseClass extends Activity {
	
	/**
	 * Static, so all activities share whatever preferences object was fetched last.
	 */
	protected static SharedPreferences prefs;
	
	public ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Static and created only once, so every screen reuses the same toast and a new message
	 * replaces the old one.
	 */
	protected static Toast toast;
	
	public TextView hintView;
	
	/**
	 * Each activity creates its own ad object and forwards onResume to it.
	 */
	protected StartAppAd startAppAd = new StartAppAd(this);
	
	ConnectivityChecker connectivity;
	
	protected SharedPreferences.Editor prefsEditor;
	
	/**
	 * Created on the thread that builds the activity, so the posted hint task runs there.
	 */
	Handler handler = new Handler();
	private AnimatorSet animatorSet;
	
	/**
	 * Slides the hint up by three times R.dimen.hint while fading alpha from 1 to 0; a 20 px dimen
	 * moves it to -60 px. The listener's onAnimationEnd sets it to GONE.
	 */
	private Runnable hideHintTask = new Runnable() {
		@Override
		public final void run() {
			animatorSet = new AnimatorSet();
			// Example: a 20 px dimen gives a 60 px shift upward.
			int translationY = getResources().getDimensionPixelSize(R.dimen.hint) * 3;
			ObjectAnimator slideUp = ObjectAnimator.ofFloat(hintView, "translationY", -translationY);
			slideUp.setDuration(500);
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(hintView, "alpha", 1.0f, 0.0f);
			fadeOut.setDuration(500);
			animatorSet.addListener(new AnimatorListenerAdapter() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					hintView.setVisibility(View.GONE);
				}
			});
			animatorSet.playTogether(slideUp, fadeOut);
			animatorSet.start();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before requestWindowFeature, which must come before the setContentView that
		// subclasses call after super.onCreate.
		StartAppSDK.init(this , "YOUR_DEVELOPER_ID" , "YOUR_APP_ID" , true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (toast == null) {
			// The base context lets the toast outlive the activity that first created it.
			toast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);
		}
		connectivity = new ConnectivityChecker(getApplicationContext());
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startAppAd.onResume();
		// This check runs on every resume, so the offline dialog comes back each time the screen
		// returns while there is still no connection.
		if (!connectivity.isConnected()) {
			new AlertDialog.Builder(BaseClass.this)
					.setTitle(getText(R.string.no_connection_title))
					.setIcon(R.drawable.offline)
					.setMessage(getText(R.string.no_connection_question))
					.setPositiveButton(
							getText(R.string.no_connection_go),
							new DialogInterface.OnClickListener() {
								
								public final void onClick(
										DialogInterface dialog, int which) {
									// The screen is closed before the Wi-Fi settings open, so
									// returning from settings does not bring this activity back.
									finish();
									Intent intent = new Intent(
											Settings.ACTION_WIFI_SETTINGS);
									startActivity(intent);
								}
							})
					.setNegativeButton(getText(R.string.no_connection_exit),
							new DialogInterface.OnClickListener() {
								
								public final void onClick(
										DialogInterface dialog, int which) {
									finish();
								}
							}).create().show();
		}
	}
	
	/**
	 * Shows nothing until some activity has run onCreate and created the toast.
	 */
	public final void showToast(int res) {
		String message = getText(res).toString();
		if (toast != null) {
			// A visible toast is cancelled first so that the new text replaces it.
			if (toast.getView() != null && toast.getView().isShown()) {
				toast.cancel();
			}
			toast.setText(message);
			toast.show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// imageLoader.stop() runs before the activity finishes.
		imageLoader.stop();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// A hint still waiting is dropped with the screen.
		handler.removeCallbacks(hideHintTask);
		super.onDestroy();
	}
	
	/*
	 * Utility methods
	 */
	public final void scheduleHint() {
		// 2500 ms after the call, the hint starts its half-second slide and fade.
		handler.postDelayed(hideHintTask, 2500L);
	}
	
	public final void showAboutDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.about, null, false);
		TextView contactLink = (TextView) v.findViewById(R.id.tv_contact_us);
		contactLink.setClickable(true);
		contactLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_contact_us:
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					email.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { (String) BaseClass.this.getText(R.string.email) });
					email.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							BaseClass.this.getText(R.string.contact_prefix)
									+ " "
									+ BaseClass.this.getText(R.string.app_name));
					email.setType("message/rfc822");
					startActivity(Intent.createChooser(email, BaseClass.this.getText(R.string.contact_chooser)));
					break;
				default:
					break;
				}
			}
		});
		// The email string is shown as an HTML link; taps are handled by the click listener above.
		contactLink.setText(Html.fromHtml(getText(R.string.dialog_about_contact)
				+ " <a href='"
				+ getText(R.string.email)
				+ "'>"
				+ getText(R.string.email)
				+ "</a>"));
		new AlertDialog.Builder(BaseClass.this)
		.setTitle(getText(R.string.menu_about))
		.setIcon(R.drawable.ic_launcher)
		.setView(v)
		.setPositiveButton(getText(R.string.dialog_bm_pos),
				new DialogInterface.OnClickListener() {
		
					// Empty handler: the button only closes the dialog.
					public final void onClick(DialogInterface dialog,
							int which) {
							
					}
				})
		.setNegativeButton(getText(R.string.dialog_about_neg),
				new DialogInterface.OnClickListener() {
		
					public final void onClick(DialogInterface dialog,
							int which) {
						Intent myAppsIntent = new Intent(
								Intent.ACTION_VIEW);
						myAppsIntent.setData(Uri
								.parse("market://search?q=pub:"
										+ getText(R.string.pub)));
						startActivity(myAppsIntent);
					}
				})
		.setNeutralButton(getText(R.string.dialog_about_neu),
				new DialogInterface.OnClickListener() {
		
					public final void onClick(DialogInterface dialog,
							int which) {
						Intent rateIntent = new Intent(
								Intent.ACTION_VIEW);
						rateIntent.setData(Uri
								.parse("market://details?id="
										+ getPackageName()));
						startActivity(rateIntent);
					}
				})
		.create()
		.show();
	}
}
