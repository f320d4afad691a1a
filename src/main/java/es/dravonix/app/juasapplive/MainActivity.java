/*
 * Runs the app's main screen: three swipeable tabs, a credit label, a buy button, an exit dialog,
 * promotional splash dialogs and a voice session. The constructor starts a thread that asks the
 * server for the SIP server address. onCreate builds the tabs and wires the buttons; the buy
 * button looks up or creates the user on a worker thread before opening BuyActivity. onResume
 * refreshes the credit label. Each onStart re-creates the session, then either shows the
 * notification carried by the launching intent or fetches announcements and shows a random current
 * splash. State is shared through static DataStore fields and the static session and interstitial
 * fields.
 */
package es.dravonix.app.juasapplive;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.norvanix.fpwcsapi.Norvanix;
import com.norvanix.fpwcsapi.bean.Connection;
import com.norvanix.fpwcsapi.bean.Data;
import com.norvanix.fpwcsapi.session.Session;
import com.norvanix.fpwcsapi.session.SessionEvent;
import com.norvanix.fpwcsapi.session.SessionOptions;

import es.zalridex.modumapi.models.dao.UserDAO;
import es.zalridex.modumapi.models.http.ModelConstants;
import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.dao.AnnounceDAO;
import es.dravonix.app.juasapplive.dao.CreditDao;
import es.dravonix.app.juasapplive.data.Splash;
import es.dravonix.app.juasapplive.data.Ticker;
import es.dravonix.app.juasapplive.gcm.MyNewUserWebViewClient;
import es.dravonix.app.juasapplive.gcm.MyNotificationdialog;
import es.dravonix.app.juasapplive.gcm.MyWebViewClient;
import es.dravonix.app.juasapplive.pageradapter.ViewPagerAdapter;
import es.dravonix.app.juasapplive.user.MyUserEntity;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.NetworkUtil;
import es.dravonix.app.juasapplive.util.Utils;
import es.dravonix.app.juasapplive.view.SlidingTabLayout;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/**
	 * Assigned to this in onCreate; the key handler, click listeners, onStop and RefreshCreditTask
	 * all read it, so they rely on onCreate having run first.
	 */
	Context context;
	Bundle extras;
	Typeface tf;
	private SlidingTabLayout mSlidingTabLayout;
	private ViewPager mViewPager;
	Button buyButton;
	TextView creditText;
	ArrayList<Ticker> tickersActuales = new ArrayList<Ticker>();
	/**
	 * initTickersPromos fills this with the splashes whose date range covers the current time.
	 * Because interstitial stays true once a non-empty splash list is seen, the list is filled
	 * during at most one call per process.
	 */
	ArrayList<Splash> splashActuales = new ArrayList<Splash>();
	TextView tv_link;
	/**
	 * Static, so it outlives this activity instance. It is set true when the first non-empty
	 * splash list is seen. After that, onStart no longer fetches announcements and no further
	 * splash dialog is shown.
	 */
	private static Boolean interstitial = false;
	/**
	 * Set in the constructor so onStart can pass it to NetworkUtil.isOnline.
	 */
	static Context myContext;
	/**
	 * Static and shared by every instance of this activity. connect() disconnects the old session
	 * before replacing it, and the session is copied to DataStore.session only after it registers.
	 */
	static Session session;

	/**
	 * Returns true only when the top activity of the first running task belongs to another
	 * package. It returns false when the task list is empty or this app is on top. onStop uses the
	 * result to decide whether to finish the task.
	 */
	public static boolean isApplicationSentToBackground(final Context context)
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty())
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName()))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Runs before onCreate. The worker posts an empty JSON object to DataStore.SIP_SERVER and
	 * copies the "server" field into both realm and Proxy_Host. Any failure, such as a network
	 * error, a null or non-object reply, or a missing key, is swallowed and leaves both fields
	 * unchanged.
	 */
	public MainActivity(){
		myContext = this;
		// Fetch the SIP server address in the background
		new Thread(){
			public void run(){
				try {
					JSONObject json = new JSONObject();
					Object received = Request.postRequest(DataStore.SIP_SERVER, json);
					JSONObject obj = (JSONObject) received;
					DataStore.realm = obj.getString("server");
					DataStore.Proxy_Host = obj.getString("server");
				}catch (Exception e){

				}
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// Home and Back are consumed and return true, so Back opens the exit dialog instead of
		// closing the activity. Every other key goes to the default handling.
		boolean onKeyDownRespuesta = true;
		switch(keycode) {
			case KeyEvent.KEYCODE_HOME:
				showExitDialog(this.context);
				break;
			case KeyEvent.KEYCODE_BACK:
				showExitDialog(this.context);
				break;
			default:
				onKeyDownRespuesta = super.onKeyDown(keycode, e);
				break;
		}
		return onKeyDownRespuesta;
	}
	/**
	 * Inflates exit_alert on the UI thread. Cancel only closes the dialog; Exit dismisses it and
	 * finishes this activity.
	 */
	public void showExitDialog(final Context context)
	{
		this.runOnUiThread(new Runnable(){
			public void run(){
		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.exit_alert, null);
		android.app.AlertDialog.Builder alertDialog;
		// The builder constructor that takes a theme needs API 14, so older devices get the
		// default look.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			alertDialog = new android.app.AlertDialog.Builder(context,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}else{
			alertDialog = new android.app.AlertDialog.Builder(context);
		}
		alertDialog.setView(dialoglayout);
		// The dialog is created before the button listeners are attached, because both listeners
		// capture it to close it.
		final android.app.AlertDialog alert = alertDialog.create();


		Button cancel = (Button) dialoglayout.findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				alert.cancel();
			}
		});

		Button exit = (Button) dialoglayout.findViewById(R.id.buttonExit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				alert.dismiss();
				MainActivity.this.finish();
			}
		});

		alert.show();
			}
		});

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_main);

		// The engine is initialised here, before onStart calls connect() to create the session.
		Norvanix.init(this);
		Log.d("juasapplive", "MainActivity.tryingRegisterOpensips(): Engine is started");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		try {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sets the universe used by ModelConstants before any user or credit requests run.
		ModelConstants.setUV(DataStore.UNIVERSE);

		// Three titles, matching the tab count of 3 passed to ViewPagerAdapter below.
		CharSequence Titles[] = {
				getResources().getString(R.string.voces),
				getResources().getString(R.string.myRecordings),
				getResources().getString(R.string.config)
		};

		context = this;
		creditText = (TextView) findViewById(R.id.txtCredit);
		if (creditText != null) creditText.setTypeface(tf);

		// Creating The ViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, 3, context, creditText);

		// Assigning ViewPager View and setting the adapter
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(adapter);
		// A limit of 2 keeps both neighbours of the current page alive, so all three tabs stay in
		// memory.
		mViewPager.setOffscreenPageLimit(2);

		// Assiging the Sliding Tab Layout View
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.menu_element_selected));
		mSlidingTabLayout.setDistributeEvenly(true);

		// Setting the ViewPager For the SlidingTabsLayout
		mSlidingTabLayout.setViewPager(mViewPager);

		tv_link = (TextView) findViewById(R.id.tv_link);
		tv_link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent().setClass(context,
						TermsAndConditionsActivity.class);
				context.startActivity(mainIntent);
			}
		});

		buyButton = (Button) findViewById(R.id.buttonBuy);
		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The user lookup and creation make network calls, so they run off the UI thread.
				new Thread() {
					public void run() {
						try {
							MyUserEntity user = new MyUserEntity(context.getApplicationContext());
							// A stored user with no universe falls back to DataStore.UNIVERSE.
							if (user.uv == null || user.uv.isEmpty()) {
								user.uv = DataStore.UNIVERSE;
							}
							try {

								user.did = Utils.getDID(context);

								JSONObject new_user_info = user.jsonize();

								// A null reply means the server does not know this device's user,
								// so it is created first.
								JSONObject user_info = UserDAO.getUser(new_user_info);

								if (user_info == null) {
									// Unknown user: create it on the server first
									String did = Utils.getDID(context);
									JSONObject jsObject = new JSONObject();
									jsObject.put("uv", DataStore.UNIVERSE);
									jsObject.put("dtype", "adr");
									jsObject.put("did", did);
									JSONObject tags = user.jsonize().getJSONObject("tags");
									jsObject.put("tags", tags);
									try {
										jsObject.put("root", Utils.isRooted());
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									try {

										jsObject.put("imeiex", Utils.isPackageInstalled("com.vivek.imeichanger", context));
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									try {

										jsObject.put("imsi", Utils.getImsi(context));
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									jsObject.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
									jsObject.put("version_num", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
									// The create call counts as failed when the reply is null or
									// its "res" field equals "KO" in any case. Only a success sets
									// DataStore.newUser.
									Object received = Request.postRequest(DataStore.CREATE_USER_URL, jsObject, "utf-8");
									if (received != null) {
										JSONObject obj = (JSONObject) received;
										String ret = obj.optString("res");
										if (ret.equalsIgnoreCase("KO")) received = null;
									}
									if (received == null) {
										Log.v("User Creation Exception", "createUser return null");
									} else {
										DataStore.newUser = true;
									}
									user.did = Utils.getDID(context);
									user.jsonize();
									// The lookup is repeated with the same new_user_info object;
									// the jsonize result on the line above is discarded. If this
									// still returns null, the next step throws and the catch below
									// only logs it, so BuyActivity is not opened.
									user_info = UserDAO.getUser(new_user_info);
								} else {
									// For a known user, the local tags are pushed to the server by
									// the did found in the "id" object. This is skipped when "id"
									// is missing or its did is empty.
									JSONObject id = new_user_info.optJSONObject("id");
									if (id != null) {
										JSONObject tags = new_user_info.optJSONObject("tags");
										String did = id.optString("did");
										if (did != null && did.length() > 0) {
											UserDAO.setUserTagsByDID(did, tags);
										}
									}
								}

								// getJSONObject throws when "usr" is absent. The outer catch then
								// logs the error, so the buy screen opens only after a reply that
								// contains "usr".
								DataStore.myUserData = user_info.getJSONObject("usr");

								UserDAO.updateUserTags(user_info.getJSONObject("usr"), new_user_info.getJSONObject("tags"), false);

								if (DataStore.myUserData != null) {
									Intent comprarIntent = new Intent().setClass(
											context,
											BuyActivity.class);
									context.startActivity(comprarIntent);
								} else {
									try{
										Runnable run = new Runnable() {

											@Override
											public void run() {

											}
										};

										Activity activity = (Activity) context;
										activity.runOnUiThread(run);
									}catch (Exception e){

									}
								}
							} catch (Exception e1) {
								Log.v("Exception", e1.toString());
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}.start();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the credit only when the layout contains the credit label.
		if (creditText != null) new RefreshCreditTask().execute();
	}

	/**
	 * Shows the cached DataStore.lastCredit at once, fetches the real value in the background,
	 * then shows it and caches it. The fields credit and success carry state between the phases;
	 * the String[] result does not.
	 */
	class RefreshCreditTask extends AsyncTask<Void, Void, String[]> {

		/**
		 * -99 marks "not fetched", for example when the network is off. If the server itself
		 * reports -99, the label and the cache are left unchanged.
		 */
		int credit = -99;
		boolean success = false;

		@Override
		protected void onPreExecute() {
			try {

				int creditCount = DataStore.lastCredit;
				String creditFormat;

				// Only exactly 1 uses the singular string; 0, 2 or any other count uses the
				// plural. The count is the single format argument.
				if (creditCount == 1) {
					creditFormat = context.getResources().getString(R.string.credit);
				} else {
					creditFormat = context.getResources().getString(R.string.credits);
				}
				String creditMessage = String.format(creditFormat, creditCount);

				creditText.setText(creditMessage);
			} catch (Exception ex) {

			}
		}

		@Override
		protected String[] doInBackground(Void... params) {

			// With no network, credit stays -99 and onPostExecute changes nothing.
			if (Utils.isNetworkAvailable(context)) {
				credit = CreditDao.getUserCredit(Utils.getDID(context), context);
				Log.v("MainActivity", "RefreshCredit returns: " + credit);
			}


			return null;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			if (credit != -99) {
				String creditFormat;

				if (credit == 1) {
					creditFormat = context.getResources().getString(R.string.credit);
				} else {
					creditFormat = context.getResources().getString(R.string.credits);
				}
				String creditMessage = String.format(creditFormat, credit);

				creditText.setText(creditMessage);
				DataStore.lastCredit = credit;
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (DataStore.DBG) Log.d("juasapplive", "MainActivity.onStart()");
		// Offline only triggers a warning dialog; the rest of onStart still runs.
		if (NetworkUtil.isOnline(myContext) == false) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.cancelar)
					.setMessage(R.string.not_connectivity)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
		DataStore.appInBckg = false;

		// Runs on every onStart: each start replaces the static session, closing the one before.
		connect();

		extras = getIntent().getExtras();

		// A non-empty "caption" extra means the activity was opened from a notification. Otherwise
		// announcements are fetched instead.
		if (extras != null && extras.getString("caption") != null && extras.getString("caption").isEmpty() == false) {

			try {
				// A missing content-type throws, and the catch below swallows it, so no dialog
				// appears. Plain-text content also gets no dialog here.
				if (getIntent().getStringExtra("content-type").contains("text/plain") == false) {
					new MyNotificationdialog(this, R.style.NotificationDialogStyle, getIntent().getStringExtra("caption"), getIntent().getStringExtra("body"), getIntent().getStringExtra("content-type"),
							R.layout.notification_dialog, R.id.notification_dialog_rl_url, R.id.notification_dialog_rl_text, R.id.notification_dialog_rl_progress,
							R.id.notification_url_dialog_webview, R.id.notification_dialog_text_title, R.id.notification_dialog_text_desc, R.id.notification_dialog_text_btn,
							new MyWebViewClient(getApplicationContext(), mViewPager));
					// Removing the caption stops the same notification dialog from reopening the
					// next time onStart runs for this intent.
					getIntent().putExtra("caption", "");
					getIntent().removeExtra("caption");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// The announcement fetch is network work, so it runs on a worker thread.
			// initTickersPromos then posts any dialog back to the UI thread.
			new Thread() {
				public void run() {
					try {
						if (interstitial == false) {
							try {
								// The result is not used here; initTickersPromos reads the static
								// AnnounceDAO.currentAnnounce afterwards.
								AnnounceDAO.get("http://master.announces.example:8080/lua/juasapplive/announces/adr?country=" + DataStore.country);
								Log.v("MIO", "MIO-Intersitial es false");
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// This runs even when interstitial is already true; in that case only the
						// ticker part of initTickersPromos runs.
						initTickersPromos();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		DataStore.closeApp  = MainActivity.isApplicationSentToBackground(context);

		// finishAffinity closes this activity and the ones below it in the task that share its
		// affinity, so the whole task is closed once another app is on top.
		if (DataStore.closeApp) ActivityCompat.finishAffinity(this);

	}
	/**
	 * Called from the worker thread started in onStart; any UI work is posted with runOnUiThread.
	 * It does nothing when no announcement is loaded.
	 */
	private void initTickersPromos() {

		if (AnnounceDAO.currentAnnounce != null) {

			if (AnnounceDAO.currentAnnounce._tickerList != null) {
				if (AnnounceDAO.currentAnnounce._tickerList.size() > 0) {
					Integer size = AnnounceDAO.currentAnnounce._tickerList.size();
					for (int i = 0; i < size; i++) {
					}
					if (tickersActuales.size() > 0) {
					}
				}
			}

			if(interstitial == false) {

				if (AnnounceDAO.currentAnnounce._splashList != null) {
					if (AnnounceDAO.currentAnnounce._splashList.size() > 0) {
						// The flag is set before the dates are checked. If no splash is currently
						// valid, no splash is shown now and none will be shown later in this
						// process.
						interstitial = true;

						Integer size = AnnounceDAO.currentAnnounce._splashList.size();
						for (int i = 0; i < size; i++) {

							final Splash splash = AnnounceDAO.currentAnnounce._splashList.get(i);

							String startDate = splash._StartDate;
							String endDate = splash._EndDate;

							// Each start and end string must match this pattern. A string that
							// fails to parse drops only that splash. A null string throws
							// NullPointerException instead, which ends the whole method through
							// the caller's catch.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

							Date startdate;
							Date enddate;

							// The current time is read again for each splash, and a splash is kept
							// only when it lies on or between its start and end instants.
							Date today = new Date();

							try {

								startdate = formatter.parse(startDate);
								enddate = formatter.parse(endDate);

								Log.d("Juasapp", today.toString());
								Log.d("Juasapp", startdate.toString());
								Log.d("Juasapp", enddate.toString());

								// Keep only splashes whose date range includes now
								if (today.after(enddate)) continue;
								if (today.before(startdate)) continue;

								splashActuales.add(splash);

							} catch (ParseException e) {
								e.printStackTrace();
							}

						}
						if (splashActuales.size() > 0) {

							// Picks a uniform index in [0, size). For example, with 3 splashes,
							// Math.random() = 0.7 gives 2.1, truncated to 2.
							int rand = (int) (Math.random() * splashActuales.size());

							final Splash splashRand = splashActuales.get(rand);

							// Only the language part of the default locale is used, such as "es";
							// the region is ignored here.
							String locale = Locale.getDefault().getLanguage();

							// Checks run in order: a Spanish locale first, then Italian, French
							// and English, each matched by language or by DataStore.country. For
							// example, language "de" with country "ch" gets the French URL. Any
							// case that matches none of them falls back to the Spanish URL.
							if (locale.equals("es")) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {


										// An empty caption and the "url/ext" content type make the
										// dialog show the splash URL in a web view.
										new MyNotificationdialog(MainActivity.this, R.style.NotificationDialogStyle, "", splashRand._url_ES,
												"url/ext", R.layout.notification_dialog, R.id.notification_dialog_rl_url, R.id.notification_dialog_rl_text,
												R.id.notification_dialog_rl_progress, R.id.notification_url_dialog_webview, R.id.notification_dialog_text_title,
												R.id.notification_dialog_text_desc, R.id.notification_dialog_text_btn, new MyNewUserWebViewClient(getApplicationContext()));

										// Clears the caption as the notification path in onStart
										// does, so a later onStart does not treat it as a
										// notification.
										getIntent().putExtra("caption", "");
										getIntent().removeExtra("caption");
									}
								});
							} else if (locale.equals("it") || DataStore.country.equalsIgnoreCase("it")) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new MyNotificationdialog(MainActivity.this, R.style.NotificationDialogStyle, "", splashRand._url_IT,
												"url/ext", R.layout.notification_dialog, R.id.notification_dialog_rl_url, R.id.notification_dialog_rl_text,
												R.id.notification_dialog_rl_progress, R.id.notification_url_dialog_webview, R.id.notification_dialog_text_title,
												R.id.notification_dialog_text_desc, R.id.notification_dialog_text_btn, new MyNewUserWebViewClient(getApplicationContext()));

										getIntent().putExtra("caption", "");
										getIntent().removeExtra("caption");
									}
								});
							} else if (locale.equals("fr") || DataStore.country.equalsIgnoreCase("fr") || DataStore.country.equalsIgnoreCase("be")
									|| DataStore.country.equalsIgnoreCase("ch") || DataStore.country.equalsIgnoreCase("lu")) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new MyNotificationdialog(MainActivity.this, R.style.NotificationDialogStyle, "", splashRand._url_FR,
												"url/ext", R.layout.notification_dialog, R.id.notification_dialog_rl_url, R.id.notification_dialog_rl_text,
												R.id.notification_dialog_rl_progress, R.id.notification_url_dialog_webview, R.id.notification_dialog_text_title,
												R.id.notification_dialog_text_desc, R.id.notification_dialog_text_btn, new MyNewUserWebViewClient(getApplicationContext()));

										getIntent().putExtra("caption", "");
										getIntent().removeExtra("caption");
									}
								});
							} else if (locale.equals("en") || DataStore.country.equalsIgnoreCase("gb") || DataStore.country.equalsIgnoreCase("uk")
									|| DataStore.country.equalsIgnoreCase("ie") || DataStore.country.equalsIgnoreCase("us")
									|| DataStore.country.equalsIgnoreCase("ca") || DataStore.country.equalsIgnoreCase("za")
									|| DataStore.country.equalsIgnoreCase("au")) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new MyNotificationdialog(MainActivity.this, R.style.NotificationDialogStyle, "", splashRand._url_EN,
												"url/ext", R.layout.notification_dialog, R.id.notification_dialog_rl_url, R.id.notification_dialog_rl_text,
												R.id.notification_dialog_rl_progress, R.id.notification_url_dialog_webview, R.id.notification_dialog_text_title,
												R.id.notification_dialog_text_desc, R.id.notification_dialog_text_btn, new MyNewUserWebViewClient(getApplicationContext()));

										getIntent().putExtra("caption", "");
										getIntent().removeExtra("caption");
									}
								});
							} else {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new MyNotificationdialog(MainActivity.this, R.style.NotificationDialogStyle, "", splashRand._url_ES,
												"url/ext", R.layout.notification_dialog, R.id.notification_dialog_rl_url, R.id.notification_dialog_rl_text,
												R.id.notification_dialog_rl_progress, R.id.notification_url_dialog_webview, R.id.notification_dialog_text_title,
												R.id.notification_dialog_text_desc, R.id.notification_dialog_text_btn, new MyNewUserWebViewClient(getApplicationContext()));

										getIntent().putExtra("caption", "");
										getIntent().removeExtra("caption");
									}
								});
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each call disconnects the static session, if any, and builds a new one in its place. Session
	 * callbacks are moved to the UI thread.
	 */
	public void connect() {
		String url = "wss://ast3.voiceapp.example:9443";

		SessionOptions sessionOptions = new SessionOptions(url);

		// The previous session, if any, is disconnected before it is replaced, so only one session
		// is kept open.
		if (session != null) session.disconnect();
		session = Norvanix.createSession(sessionOptions);

		String usernamePrefs = "SIP_LOGIN";
		String passPrefs = "SIP_PASSWORD";

		final Connection connection = new Connection();
		connection.setSipLogin(usernamePrefs);
		connection.setSipPassword(passPrefs);
		connection.setSipDomain("hasip.voiceapp.example");
		connection.setSipOutboundProxy("hasip.voiceapp.example");
		// The SIP port comes from DataStore.Sip_PORT; the other connection settings are fixed
		// values.
		connection.setSipPort(Integer.valueOf(DataStore.Sip_PORT));
		connection.setSipRegisterRequired(true);

		session.connect(connection);

		// The callbacks post their work with runOnUiThread, so logging and the DataStore update
		// happen on the UI thread.
		session.on(new SessionEvent() {
			@Override
			public void onAppData(Data data) {
				Log.v("juasapplive", data.toString());
			}

			@Override
			public void onConnected(final Connection con) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.v("juasapplive", con.getStatus());
					}
				});

			}

			@Override
			public void onRegistered(final Connection con) {
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.v("juasapplive", con.getStatus());
						// The session is published to DataStore only after registration succeeds,
						// so other code sees it only once it is registered.
						DataStore.session = session;
					}
				});

			}

			@Override
			public void onDisconnection(Connection connection) {
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.v("juasapplive", "Disconnected");
					}
				});
			}
		});
	}
}
