/*
 * Binds a list of Recording items to rows of a ListView. A row whose recording is not generated
 * shows a generate button, and a generated one shows play, download and share controls. One static
 * MediaPlayer, shared by all adapter instances, plays one recording at a time, and the static
 * speakerActive, positionActive and idJokeActive fields track which one. Player prepares the audio
 * off the UI thread, preferring a copy that DownloadFileAsync saved to external storage over
 * streaming the URL. Delete and generate each ask for confirmation, call their DAO on a worker
 * thread, then update rows through runOnUiThread.
 */
package es.dravonix.app.juasapplive.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.dravonix.app.juasapplive.JuasappLiveApplication;
import es.dravonix.app.juasapplive.R;
import es.dravonix.app.juasapplive.dao.DeleteTaskDao;
import es.dravonix.app.juasapplive.dao.GenerateTaskDao;
import es.dravonix.app.juasapplive.entity.Recording;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.List;

public class MyRecordingAdapter extends ArrayAdapter<Recording>{
	Context context;
	LayoutInflater inflater;
	/**
	 * These static fields are shared by every instance. Building a new adapter replaces the
	 * player (stopping and releasing the previous one), the loading dialog and the activity that
	 * stopAudio() and the callbacks use.
	 */
	static Activity activity;
	/**
	 * Row being bound; getView overwrites it on each call, so it is only valid inside that call.
	 */
	Recording recording;
	ListView list;
	
	List<Recording> recordings;
	Typeface tf;
	ProgressDialog mProgressDialog;
	/**
	 * Base folder on external storage; DownloadFileAsync writes to it and Player reads from it
	 * under recordings/<itemId>.mp3.
	 */
	String filepath;
	/**
	 * Indeterminate dialog shown while audio buffers; the prepared and buffering callbacks,
	 * Player's failure path and stopAudio dismiss it.
	 */
	static ProgressDialog loading;
	static MediaPlayer mediaPlayer;
	/**
	 * Button currently showing the stop icon; null means nothing is playing, which the speaker
	 * click handler tests first.
	 */
	static ImageButton speakerActive;
	/**
	 * Row index of the playing recording, or -1 when none; onCompletion passes it to the share
	 * dialog.
	 */
	static int positionActive=-1;
	/**
	 * Lets anonymous listeners hand this adapter to showDeleteDialog, where a bare this would mean
	 * the listener.
	 */
	MyRecordingAdapter adapter = this;
	/**
	 * Item id of the playing recording: null before any playback and "" after a stop. getView
	 * compares it by id so a recycled row gets the right icon.
	 */
	static String idJokeActive;
	
	public MyRecordingAdapter(Context context, List<Recording> objects, Activity activity,ListView list) {
		super(context, R.layout.myrecordingitem, objects);
		this.context = context;
		// activity is static, so this assignment retargets every instance's window flags and
		// dialogs to the newest activity.
		this.activity= activity;
		this.recordings = objects;
		this.list = list;
		inflater = LayoutInflater.from(this.context);
		tf =  Typeface.createFromAsset(this.context.getAssets(),"fonts/Lato-Regular.ttf");
		filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Juasapp_live/";
		// Horizontal dialog fed percentages by DownloadFileAsync; it is not cancelable, so it
		// stays until the download ends.
		mProgressDialog = new ProgressDialog(this.context);
		mProgressDialog.setMessage(this.context.getResources().getString(R.string.downloading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		loading = new ProgressDialog(this.context);
		loading.setCancelable(false);
		loading.setMessage(this.context.getResources().getString(R.string.downloading));
		// A player from an earlier adapter is stopped and released before it is replaced, so only
		// one player holds audio resources.
		if(mediaPlayer != null){
			stopAudio();
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if(DataStore.DBG){
				}
				// Only a full buffer dismisses the loading dialog; lower percentages leave it
				// shown.
				if(percent == 100){
					 try {
		        		 loading.dismiss();
		        	 } catch (Exception e) {
		        		 e.printStackTrace();
		        	 }
				}
			}
		});
		// Runs when playback ends by itself. It resets the icon and player, drops keep-screen-on,
		// then offers sharing.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				if(speakerActive != null){
					speakerActive.setImageResource(R.drawable.btn_play_grey);
					speakerActive = null;
					mediaPlayer.reset();
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// Must come before positionActive is set to -1, as the dialog keeps the
					// position it is given here.
					showShareDialog(context, positionActive);
					positionActive=-1;
					idJokeActive="";
				}
			}
		});
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer arg0) {
				 // Any exception while dismissing is printed and ignored, so a callback never
				 // throws.
				 try{
	     			if(loading!=null&&loading.isShowing()){
	     				loading.dismiss();
	     			}
	     		}catch(Exception e){
	     			e.printStackTrace();
	     		}
				
			}
		});
	}
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		// View-holder pattern: child views are looked up once per inflated row and then reused
		// from the tag.
		final ViewHolder holder ;
		if (convertView == null) {
			if(DataStore.DBG){
				Log.v("juasapplive", "MyRecordingAdapter.getView(): new view on position: "+position);
			}
			convertView = inflater.inflate(R.layout.myrecordingitem, null);
			holder = new ViewHolder();
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textName.setTypeface(tf);
			holder.textDate = (TextView) convertView.findViewById(R.id.textDate);
			holder.textDate.setTypeface(tf);
			holder.layoutCaja = (LinearLayout)convertView.findViewById(R.id.jokeBox);
			holder.lyt_general = (RelativeLayout)convertView.findViewById(R.id.lyt_general);
			holder.layoutControls = (LinearLayout)convertView.findViewById(R.id.layoutRecordControls);
			holder.imageButtonGenerator = (LinearLayout)convertView.findViewById(R.id.imageButtonGenerator);
			holder.imageButtonSpeaker = (ImageButton)convertView.findViewById(R.id.imageButtonSpeaker);
			holder.imageButtonDownload = (ImageButton)convertView.findViewById(R.id.imageButtonDownload);
			holder.imageButtonShare = (ImageButton)convertView.findViewById(R.id.imageButtonShare);
			holder.stamp_layout = (LinearLayout)convertView.findViewById(R.id.stamp_layout);
			holder.fl = (FrameLayout) convertView.findViewById(R.id.nocontestada);
			holder.layoutContentControls = (RelativeLayout)convertView.findViewById(R.id.layoutContentControls);
			holder.imageGenerator = (ImageButton)convertView.findViewById(R.id.imageGenerator);

			convertView.setTag(holder);
		} else {
			if(DataStore.DBG){
				Log.v("juasapplive", "MyRecordingAdapter.getView(): recycle view on position: "+position);
			}
			holder = (ViewHolder) convertView.getTag();
		}
		recording = recordings.get(position);
		
		// Row height comes from the display height; API 13 and later use getSize, earlier ones the
		// older getHeight.
		Display display = activity.getWindowManager().getDefaultDisplay();
		int height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    Point size = new Point();
		    display.getSize(size);
		    height=size.y;
		    
		}else{
			height = display.getHeight();  // deprecated
		}
		// each item takes 15.4% of the screen height
		int item_height_px = (int) (height*0.154);
		
		// For a 1920 px tall display, 1920 × 0.154 = 295.68, which the cast truncates to 295 px
		// per row.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
        		AbsListView.LayoutParams.MATCH_PARENT, item_height_px);
	    
		holder.layoutCaja.setLayoutParams(params);
		
		// Listeners are set again on every bind so the captured position matches the row's current
		// data, not the data the recycled view held before.
		holder.lyt_general.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showDeleteDialog(context,position,adapter);
				return true;
			}
		});

		holder.textName.setText(recording.name);
		holder.textDate.setText(recording.date);
		// Not generated: controls are hidden but keep their space, and tapping the generator image
		// opens the confirmation dialog.
		if(recording.generated == false){
			holder.layoutControls.setVisibility(View.INVISIBLE);
			holder.imageButtonGenerator.setVisibility(View.VISIBLE);
			holder.imageGenerator.setVisibility(View.VISIBLE);
			try{
				holder.stamp_layout.setVisibility(View.INVISIBLE);
				holder.fl.setVisibility(View.INVISIBLE);
			}catch(Exception e){
				e.printStackTrace();
			}
			holder.imageGenerator.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showGenerateDialog(context, position, holder.imageButtonGenerator, holder.layoutContentControls,holder.layoutControls,false,holder.imageButtonSpeaker);
				}
			});
		}else{
			// Generated: each control is re-enabled and given its grey icon, because a recycled
			// view may come from another row.
			holder.layoutControls.setVisibility(View.VISIBLE);
			holder.imageGenerator.setVisibility(View.GONE);
			holder.imageButtonGenerator.setVisibility(View.GONE);
			holder.imageButtonSpeaker.setEnabled(true);
			holder.imageButtonSpeaker.setImageResource(R.drawable.btn_play_grey);
			holder.imageButtonShare.setEnabled(true);
			holder.imageButtonShare.setImageResource(R.drawable.btn_share_grey);
			holder.imageButtonDownload.setEnabled(true);
			holder.imageButtonDownload.setImageResource(R.drawable.btn_download_grey);
			try{
				holder.stamp_layout.setVisibility(View.INVISIBLE);
				holder.fl.setVisibility(View.INVISIBLE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		// Download is offered only with a network; otherwise a connection error dialog is shown.
		holder.imageButtonDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Utils.isNetworkAvailable(context)){
					Recording temp = recordings.get(position);
					new DownloadFileAsync(temp).execute();
				}else{
					showAlertDialog(context, context.getResources().getString(R.string.unableConnect));
				}
			}
		});

		// Speaker taps handle three cases: nothing playing starts this row, the same recording
		// stops, and another recording switches to this row.
		holder.imageButtonSpeaker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageButton temp = (ImageButton)v;
				// Nothing playing: the shared state and stop icon are set before Player runs, so
				// Player's failure path can undo them.
				if(speakerActive == null){
					Log.v("","speakerActive is null");
					speakerActive = temp;
					positionActive = position;
					
					temp.setImageResource(R.drawable.btn_stop_grey);
					Recording joke = recordings.get(position);
					idJokeActive = joke.itemId;
					
					if(!joke.url.equalsIgnoreCase("")){
						// Same path DownloadFileAsync writes, so a downloaded copy is played
						// instead of streaming the URL.
						File temp_file =new File(filepath+"recordings/"+joke.itemId+".mp3");
						
						// The dialog is not shown while the activity is finishing.
						if(!activity.isFinishing())
							loading.show();
						new Player(temp,temp_file,joke.url).execute();
					}
				}else{
					// The pressed row's recording is compared with the playing one, as a recycled
					// button may now show another row. The same recording means stop; another
					// means switch to that row.
					if(recordings.get(position).itemId.equals(idJokeActive)){
						if(mediaPlayer.isPlaying()){
							mediaPlayer.stop();
						}
						mediaPlayer.reset();
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						temp.setImageResource(R.drawable.btn_play_grey);
						speakerActive = null;
						positionActive = -1;
						idJokeActive="";
					}else{
						// Switching rows: the old button gets the play icon back and the player is
						// reset before the new Player is started.
						if(mediaPlayer.isPlaying()){
							mediaPlayer.stop();
						}
						mediaPlayer.reset();
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						speakerActive.setImageResource(R.drawable.btn_play_grey);
						Recording joke = recordings.get(position);
						// With an empty URL the old playback is stopped, but the shared state
						// keeps the previous recording's id.
						if(!joke.url.equalsIgnoreCase("")){
							if(!activity.isFinishing())
								loading.show();
							File temp_file =new File(filepath+"recordings/"+joke.itemId+".mp3");
							speakerActive = temp;
							positionActive = position;
							idJokeActive= joke.itemId;
							temp.setImageResource(R.drawable.btn_stop_grey);
							new Player(temp,temp_file,joke.url).execute();
						}
					}
				}
			}
		});
		// Icon chosen by item id, so a row scrolled back into view shows stop only for the playing
		// recording.
		if(idJokeActive!=null&&idJokeActive.equalsIgnoreCase(recording.itemId))
			holder.imageButtonSpeaker.setImageResource(R.drawable.btn_stop_grey);
		else
			holder.imageButtonSpeaker.setImageResource(R.drawable.btn_play_grey);

		holder.imageButtonShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareJoke(position);
			}
		});

		// DataStore.joke_to_play requests one generate dialog for a matching, ungenerated
		// recording. It is cleared before the dialog opens, so later rebinds do not open it again.
		if(!DataStore.joke_to_play.equalsIgnoreCase("")&&
				DataStore.joke_to_play.equalsIgnoreCase(recording.itemId)&&
				recording.generated == false){
			DataStore.joke_to_play = "";
			showGenerateDialog(context, position, holder.imageButtonGenerator, holder.layoutContentControls,holder.layoutControls,true,holder.imageButtonSpeaker);
		}

		return convertView;
	}
	
	/**
	 * Adds the items one at a time through add().
	 */
	@Override
	public void addAll(Collection<? extends Recording> collection) {
		for(Recording item : collection){
			this.add(item);
		}
	}

	@Override
	public void add(Recording object) {
		super.add(object);
	}
	/**
	 * Static, so it can be called without an adapter. Each step has its own try block: if the
	 * player call throws, the icon reset and loading dismissal still run.
	 */
	public static void stopAudio(){
		try{
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception e){e.printStackTrace();}

		try{
			if(speakerActive != null){
				speakerActive.setImageResource(R.drawable.btn_play_grey);
				speakerActive = null;
			}
			// Both are cleared even when no button was active, so idJokeActive becomes "" after
			// any stop.
			positionActive = -1;
			idJokeActive = "";
		}catch(Exception e){e.printStackTrace();}
		try{
			if(loading != null &&loading.isShowing()){
				loading.dismiss();
			}
		}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Posts to the UI thread, so the worker threads, Player and DownloadFileAsync can all call it.
	 */
	public void showAlertDialog(final Context context, final String message){
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder;
				// The device-default light theme is used from API 14; older versions get the
				// builder's default.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);		    		
				}else{
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(message).setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				// A dialog is not shown on a finishing activity; the message is then dropped.
				if(!activity.isFinishing())
					alert.show();
			}
		});
	}

	/**
	 * The record is looked up now, when the dialog opens, and the delete acts on that object even
	 * if rows move meanwhile.
	 */
	public void showDeleteDialog(final Context context, final int position, final MyRecordingAdapter adapter){
		final Recording record = recordings.get(position);
		Log.v("juasapplive", "showDeleteDialog() on position: "+position);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);		    		
				}else{
					builder = new AlertDialog.Builder(context);
				}
				String message = context.getResources().getString(R.string.confirmDeleteTask);
				builder.setMessage(message).setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						final String idTask =record.itemId;
						
						// The DAO call runs on its own thread. A false result shows a connection
						// error and returns before anything is removed.
						new Thread() {
							public void run() {
								try{
									if (!DeleteTaskDao.DeleteTask(idTask)) {
										showAlertDialog(context, context.getResources().getString(R.string.unableConnect));
										return;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Once DeleteTask has succeeded, the record itself is removed on the
								// UI thread, not its position, which may be stale by now.
								Runnable run = new Runnable() {
									
									@Override
									public void run() {
										recordings.remove(record);
										adapter.notifyDataSetChanged();
									}
								};
								activity.runOnUiThread(run);
							}
						}.start();
					}
				});
				builder.setNegativeButton(context.getString(R.string.back), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				if(!activity.isFinishing())
					alert.show();
			}
		});
	}
	/**
	 * Prepares the shared player off the UI thread and starts it on the UI thread. Its result is
	 * always null, so the prepared flag carries success from doInBackground to onPostExecute.
	 */
	class Player extends AsyncTask<String, Void, Boolean> {
		/**
		 * A second, per-task "Buffering..." dialog, separate from the shared loading dialog.
		 */
		private ProgressDialog progress = new ProgressDialog(context);
		boolean prepared = false;
		ImageButton button;
		File audioFile;
		String url;

		public Player(ImageButton button, File audioFile, String url) {
			this.button=button;
			this.audioFile=audioFile;
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setMessage("Buffering...");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			try {
				// play the downloaded copy if present, otherwise stream from the URL
				if(audioFile.exists())
					mediaPlayer.setDataSource(audioFile.getAbsolutePath());
				else
					mediaPlayer.setDataSource(url);
				// setDataSource needs an idle player; the stop, completion and failure paths each
				// call reset() to return to that state.
				mediaPlayer.prepare();
				prepared = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// called quand doInBackground() finie
			if (progress.isShowing()) {
				progress.cancel();
			}
			// On success, playback starts and the screen is kept on until a stop or completion
			// clears the flag.
			if (prepared) {
				Log.v("", "Prepared");
				mediaPlayer.start();
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				// On failure, the state set by the click handler is undone: play icon, no active
				// row or id, and the player reset for the next attempt.
				Log.v("", "Not Prepared");
				if(loading!=null&&loading.isShowing())
					loading.dismiss();
				showAlertDialog(context,"Error");
				button.setImageResource(R.drawable.btn_play_grey);
				speakerActive = null;
				positionActive = -1;
				idJokeActive = "";
				mediaPlayer.reset();
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

	}
	/**
	 * Downloads one recording's audio to filepath/recordings/<itemId>.mp3, showing percent
	 * progress; success decides the final message.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		String url_broma;
		String dir;
		boolean success;

		public DownloadFileAsync(Recording broma) {
			url_broma = broma.url;
			dir = filepath+"recordings/"+broma.itemId+".mp3";
			Log.v("juasapplive","Download - URL content: "+url_broma);
			Log.v("juasapplive","Download - File Path: "+dir);
			// The directory is created in the constructor, on the calling thread, before any
			// background work.
			File f = new File(filepath+"recordings");
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			success = true;
		}

		@Override
		protected void onPreExecute() {
			if(!activity.isFinishing())
				mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... aurl) {

			int count;


			try {
				Log.v("juasapplive","Download - Background: URL content: "+url_broma);
				URL url = new URL(url_broma);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// The size the server reports; it is the divisor for the progress percentage
				// below.
				int lenghtOfFile = conexion.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

				try (InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(dir)) {

					byte data[] = new byte[1024];

					long total = 0;

					while ((count = input.read(data)) != -1) {
						total += count;
						// Percent of bytes read so far; for a 512000-byte file, after 256000 bytes
						// this publishes "50".
						publishProgress(""+(int)((total*100)/lenghtOfFile));
						output.write(data, 0, count);
					}

					output.flush();
				}
			} catch (Exception e) {
				// Any failure marks the task unsuccessful, and onPostExecute then shows the error
				// message.
				success = false;
				// A partial file would be played instead of the stream.
				new File(dir).delete();
			}

			return null;
		}
		/**
		 * Runs on the UI thread and turns each published string back into an int for the dialog.
		 */
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC",progress[0]);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * The progress dialog is closed before the result dialog opens.
		 */
		@Override
		protected void onPostExecute(String unused) {
			if(mProgressDialog != null&&mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			if(success)
				showAlertDialog(context, context.getString(R.string.downloadingSuccess));
			else
				showAlertDialog(context, context.getString(R.string.downloadingError));
		}
	}
	/**
	 * Builds a plain-text ACTION_SEND intent with a link built from the item id and shows a
	 * chooser. Errors, such as a bad position, are printed and ignored.
	 */
	private void shareJoke(int position){
		try{
			Recording joke = recordings.get(position);
			String shared_url = "http://share.example:8080/lua/juasapplive/web/share_to_joke?id="+joke.itemId;
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<p>"+context.getResources().getString(R.string.shareText)+"+</p> <a href=\""+shared_url+"\">"+context.getResources().getString(R.string.listenMyJoke)+"</a>"));
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,context.getResources().getString(R.string.shareText));
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,shared_url );
			context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.confirmShare))); 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Shows the generate confirmation and sends analytics events when it opens and when the user
	 * accepts. Accepting generates on a worker thread, then updates the row and starts playback.
	 */
	public void showGenerateDialog(final Context context, final int position,final LinearLayout generateButton, final RelativeLayout layoutContentControls,final LinearLayout layoutControls,final boolean playable, final ImageButton buttonSpeaker){
		final Recording joke = recordings.get(position);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);		    		
				}else{
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(R.string.confirmGenerateTask).setCancelable(false).setTitle(R.string.generateRecord);
				builder.setPositiveButton(context.getString(R.string.continuar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((JuasappLiveApplication) activity.getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
						.setCategory("Legales generar grabacion")
						.setAction("Aceptación de Legales generar grabacion confirmada")
						.setLabel("Legales generar grabacion")
						.build());
						// generated is set to true only if GenerateTask succeeds; else the user is
						// told. Then the controls are shown and the speaker is clicked, so
						// playback starts on its own.
						final String idTask = joke.itemId;
						new Thread() {
							public void run() {
								try{
									if (!GenerateTaskDao.GenerateTask(idTask)) {
										showAlertDialog(context, context.getResources().getString(R.string.unableConnect));
										return;
									}
									// generated is set on the worker thread before the UI updates,
									// so the later rebind takes the generated branch.
									joke.generated = true;
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											generateButton.setVisibility(View.INVISIBLE);
											layoutControls.setVisibility(View.VISIBLE);
										}
									});
									
									
									// Notifies the list's adapter and invalidates its views, so
									// every visible row is bound again with the new state.
									Runnable run = new Runnable() {
										
										@Override
										public void run() {
											((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
											list.invalidateViews();
											list.refreshDrawableState();
										}
									};
									activity.runOnUiThread(run);
									
									// Clicking the speaker runs its normal listener, so playback
									// starts the same way as a user tap.
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											buttonSpeaker.performClick();
										}
									});
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				});
				builder.setNegativeButton(context.getString(R.string.back), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				// The message view is looked up after show(), so links in the message text can be
				// tapped.
				AlertDialog alert = builder.create();
				if(!activity.isFinishing())
					alert.show();
				((JuasappLiveApplication) activity.getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Legales generar grabacion")
				.setAction("Pantalla legales generar grabación")
				.setLabel("Pantalla legales generar grabación")
				.build());
				((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
	}
	/**
	 * Casts context to Activity, so callers must pass an activity context. It offers to share the
	 * recording at the given position.
	 */
	public void showShareDialog(final Context context, final int position){
		((Activity)context).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);		    		
				}else{
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(context.getResources().getString(R.string.confirmShareDialog)).setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.share), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						shareJoke(position);
					}
				});
				builder.setNegativeButton(context.getString(R.string.back), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	/**
	 * Cached child views of one row, stored as the row view's tag.
	 */
	private class ViewHolder{
		public TextView textName;
		public TextView textDate;
		public RelativeLayout layoutContentControls;
		public LinearLayout imageButtonGenerator;
		public ImageButton imageButtonDownload, imageButtonShare, imageButtonSpeaker,imageGenerator;
		public LinearLayout layoutControls;
		public LinearLayout layoutCaja,stamp_layout;
		public RelativeLayout lyt_general;
		public FrameLayout fl;
	}
}
