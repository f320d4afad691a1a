/*
 * Backs a ListView of recordings. Each row shows a name and a date, plus either a generate control
 * (not yet generated) or play, download and share buttons. Playback goes through one static
 * MediaPlayer shared by every adapter instance. The static speakerActive, positionActive and
 * idJokeActive fields record which row is playing, and stopAudio() clears them. Player prepares
 * audio from the local file under recordings/ when it exists, else from the recording's URL;
 * DownloadFileAsync writes that same file. Delete and generate ask for confirmation, call the
 * server on a background thread, then update the list on the UI thread.
 */
package es.dravonix.app.juasapplive.pageradapter;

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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * The list passed to the constructor is both ArrayAdapter's backing list and the recordings field,
 * so removing from recordings and calling notifyDataSetChanged updates the rows.
 */
public class MyRecordingAdapter extends ArrayAdapter<Recording> 
{
	
	/**
	 * The Activity is stored in a static field, so the most recently built adapter's activity is
	 * the one stopAudio(), the player listeners and every dialog use.
	 */
	public MyRecordingAdapter(Context context, List<Recording> objects, final Activity activity, ListView list) 
	{
		super(context, R.layout.myrecordingitem, objects);
		this.context = context;
		MyRecordingAdapter.activity = activity;
		this.recordings = objects;
		this.list = list;

		inflater  = LayoutInflater.from(context);
		// Loaded once per adapter and applied to the name and date views of each newly inflated
		// row.
		tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");

		// Replaces the shared player on every construction, stopping and releasing the previous
		// one. stopAudio() and the listeners below act only on this latest one.
		if(mediaPlayer != null)
		{
			stopAudio();
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();

		// Base folder on external storage; a recording with itemId 42 is stored at this path +
		// "recordings/42.mp3", both for download and for local playback.
		filepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Juasapp_live/";

		//Inicializamos el progress dialog que aparece en la descarga.		
		mProgressDialog = new ProgressDialog(context);
		// Horizontal style so DownloadFileAsync can push 0 to 100 percent values into it.
		mProgressDialog.setMessage(context.getResources().getString(R.string.downloading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);

		// Static spinner shown when a speaker button starts playback; it is dismissed on prepare,
		// on 100 percent buffering, on prepare failure or by stopAudio().
		loading = new ProgressDialog(context);
		loading.setCancelable(false);
		loading.setMessage(context.getResources().getString(R.string.downloading));

		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// When buffering reports 100 percent the loading spinner is closed; a failure in dismiss
		// is only logged.
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() 
		{
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) 
			{
				if(DataStore.DBG)
				{
				}

				if(percent == 100)
				{
					try
					{
						loading.dismiss();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});

		// Completion resets the player to idle so a new data source can be set, restores the play
		// icon and lets the screen sleep again. It then offers to share the recording just heard;
		// positionActive is passed before it is set to -1.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				// With no tracked button there is nothing to restore, so the whole completion
				// handling is skipped.
				if(speakerActive!=null)
				{
					speakerActive.setImageResource(R.drawable.btn_play_grey);
					speakerActive = null;
					mediaPlayer.reset();
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					showShareDialog(MyRecordingAdapter.this.context, positionActive);

					positionActive = -1;
					idJokeActive = "";
				}
			}
		});

		// Player calls prepare() synchronously, so this fires just before Player's onPostExecute
		// starts playback, closing the spinner.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
			@Override
			public void onPrepared(MediaPlayer mp) 
			{
				try
				{
					if(loading != null && loading.isShowing())
					{
						loading.dismiss();						
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		// Only a freshly inflated row is looked up and sized; recycled rows reuse the cached
		// ViewHolder from the tag.
		if (convertView == null) 
		{
			if(DataStore.DBG)
			{
				Log.v("juasapplive", "MyRecordingAdapter.getView(): new view on position: "+position);
			}
			
			convertView = inflater.inflate(R.layout.myrecordingitem, null);
			
			holder = new ViewHolder();
			holder.textName = (TextView)convertView.findViewById(R.id.textName);	
			holder.textName.setTypeface(tf);

			holder.textDate = (TextView)convertView.findViewById(R.id.textDate);	
			holder.textDate.setTypeface(tf);
			
			holder.layoutCaja = (LinearLayout)convertView.findViewById(R.id.jokeBox);
			holder.lyt_general = (RelativeLayout)convertView.findViewById(R.id.lyt_general);
			holder.layoutControls = (LinearLayout)convertView.findViewById(R.id.layoutRecordControls);
			holder.imageButtonGenerator = (LinearLayout)convertView.findViewById(R.id.imageButtonGenerator);
			holder.imageButtonSpeaker = (ImageButton)convertView.findViewById(R.id.imageButtonSpeaker);
			holder.imageButtonDownload = (ImageButton)convertView.findViewById(R.id.imageButtonDownload);

			holder.imageButtonShare = (ImageButton)convertView.findViewById(R.id.imageButtonShare);
			holder.stamp_layout = (LinearLayout) convertView.findViewById(R.id.stamp_layout);
			holder.fl = (FrameLayout) convertView.findViewById(R.id.nocontestada);
			holder.layoutContentControls = (RelativeLayout)convertView.findViewById(R.id.layoutContentControls);
			holder.imageGenerator = (ImageButton)convertView.findViewById(R.id.imageGenerator);
			holder.imageGenerator.setAdjustViewBounds(true);		
			
			// Screen width via getSize on API 13 and later, else the older getWidth.
			Display display = activity.getWindowManager().getDefaultDisplay();
			int width;
			if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2)
			{
			    Point size = new Point();
			    display.getSize(size);
			    width = size.x;
			}
			else
			{
			    width = display.getWidth(); // deprecated
			}
			

			// Generator image height is 18% of screen width, e.g. 1080 px wide gives (int)194.4 =
			// 194 px.
			int item_height_px = (int) (width*0.18);
			
			LinearLayout.LayoutParams params =	    
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,item_height_px);

			holder.imageGenerator.setLayoutParams(params);

			// Adds a fixed 70 px left margin to the params just set.
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.imageGenerator.getLayoutParams();
			params2.setMargins(70, 0, 0, 0);
			holder.imageGenerator.setLayoutParams(params2);			

			convertView.setTag(holder);
		}
		else
		{
			if(DataStore.DBG)
			{
				Log.v("juasapplive", "MyRecordingAdapter.getView(): recycle view on position: "+position);
			}
			
			holder = (ViewHolder)convertView.getTag();		
		}
		
		// Instance field overwritten on every getView call; the click listeners below read
		// recordings by position instead.
		recording = recordings.get(position);
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		int height;
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2)
		{
		    Point size = new Point();
		    display.getSize(size);
		    height = size.y;
		}
		else
		{
		    height = display.getHeight(); // deprecated
		}

		// Row height is 15.4% of screen height, e.g. 1920 px gives (int)295.68 = 295 px; set on
		// new and recycled rows alike.
		int item_height_px = (int) (height*0.154);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, item_height_px);
		holder.layoutCaja.setLayoutParams(layoutParams);

		// Listeners are reattached on every call, so a recycled row acts on its current position.
		holder.lyt_general.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				showDeleteDialog(context, position, adapter);
				return true;
			}
		});
		
		holder.textName.setText(recording.name);
		holder.textDate.setText(recording.date);

		// Rows not yet generated show only the generate image; generated rows show the controls
		// with all three buttons enabled and grey.
		if(!recording.generated)
		{
			holder.layoutControls.setVisibility(View.INVISIBLE);
			holder.imageButtonGenerator.setVisibility(View.VISIBLE);
			holder.imageGenerator.setVisibility(View.VISIBLE);

			try
			{
				holder.stamp_layout.setVisibility(View.INVISIBLE);
				holder.fl.setVisibility(View.INVISIBLE);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}				

			// Final copy so the anonymous listener can reach this row's views.
			final ViewHolder holder1 = holder;
			
			holder.imageGenerator.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showGenerateDialog(context, position, holder1.imageButtonGenerator, holder1.layoutContentControls, 
							holder1.layoutControls, false, holder1.imageButtonSpeaker);
				}
			});				
		}
		else
		{
			holder.layoutControls.setVisibility(View.VISIBLE);
			holder.imageGenerator.setVisibility(View.GONE);
			holder.imageButtonGenerator.setVisibility(View.GONE);
			holder.imageButtonSpeaker.setEnabled(true);
			holder.imageButtonSpeaker.setImageResource(R.drawable.btn_play_grey);
			holder.imageButtonShare.setEnabled(true);
			holder.imageButtonShare.setImageResource(R.drawable.btn_share_grey);
			holder.imageButtonDownload.setEnabled(true);
			holder.imageButtonDownload.setImageResource(R.drawable.btn_download_grey);

			try
			{
				holder.stamp_layout.setVisibility(View.INVISIBLE);
				holder.fl.setVisibility(View.INVISIBLE);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}				
		}

		holder.imageButtonDownload.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The download starts only when the network is available; otherwise the
				// unableConnect alert is shown.
				if(Utils.isNetworkAvailable(context))
				{					
					Recording temp = recordings.get(position);
					new DownloadFileAsync(temp).execute();
				}
				else
				{
					showAlertDialog(context, context.getResources().getString(R.string.unableConnect));
				}
			}
		});		

		holder.imageButtonSpeaker.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				final ImageButton button = (ImageButton)v;

				// Three cases: nothing playing starts this row; the playing recording's button
				// stops it (matched by itemId, as a recycled button may now show another row);
				// another row's button stops the current one, then starts this row.
				if(speakerActive==null)
				{
					Log.v("", "speakerActive is null");

					speakerActive = button;
					positionActive = position;

					button.setImageResource(R.drawable.btn_stop_grey);

					Recording joke = recordings.get(position);
					idJokeActive = joke.itemId;

					if(!joke.url.equalsIgnoreCase(""))
					{
						// Same path DownloadFileAsync writes; Player plays this file when it
						// exists, else streams joke.url.
						File audioFile = new File(filepath+"recordings/"+joke.itemId+".mp3");		

						if(!activity.isFinishing())
						{
							// The spinner is not shown while the activity is finishing.
							loading.show();
						}

						new Player(button, audioFile, joke.url).execute();
					}
				}
				//Si es la imagen del que se está reproduciendo
				else if(recordings.get(position).itemId.equals(idJokeActive))
				{
					if(mediaPlayer.isPlaying())
					{
						mediaPlayer.stop();
					}
					// reset() returns the player to idle so the next Player can call
					// setDataSource.
					mediaPlayer.reset();
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					button.setImageResource(R.drawable.btn_play_grey);	
					speakerActive = null;
					positionActive = -1;
					idJokeActive = "";
				}
				else
				{
					if(mediaPlayer.isPlaying())
					{
						mediaPlayer.stop();
					}
					mediaPlayer.reset();
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					// The old row's button goes back to the play icon before this row becomes
					// active.
					speakerActive.setImageResource(R.drawable.btn_play_grey);

					Recording joke = recordings.get(position);

					if(!joke.url.equalsIgnoreCase(""))
					{
						if(!activity.isFinishing())
						{
							loading.show();
						}
						File audioFile = new File(filepath+"recordings/"+joke.itemId+".mp3");		

						speakerActive = button;
						positionActive = position;
						idJokeActive = joke.itemId;

						button.setImageResource(R.drawable.btn_stop_grey);	
						new Player(button, audioFile, joke.url).execute();
					}
				}
			}
		});		

		// The icon follows idJokeActive, not the view, so a recycled button shows stop only while
		// its current recording is the one playing; before any playback idJokeActive is null.
		if(idJokeActive !=null && idJokeActive.equalsIgnoreCase(recording.itemId))
		{
			holder.imageButtonSpeaker.setImageResource(R.drawable.btn_stop_grey);
		}
		else
		{
			holder.imageButtonSpeaker.setImageResource(R.drawable.btn_play_grey);
		}

		holder.imageButtonShare.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{							
				shareJoke(position);
			}
		});

		// A pending DataStore.joke_to_play is cleared before the dialog opens, so it triggers
		// once, and only for the matching row that is not yet generated.
		if(!DataStore.joke_to_play.equalsIgnoreCase(""))
		{
			if(DataStore.joke_to_play.equalsIgnoreCase(recording.itemId) && !recording.generated)
			{
				DataStore.joke_to_play = "";				
				showGenerateDialog(context, position, holder.imageButtonGenerator, holder.layoutContentControls, holder.layoutControls, true, holder.imageButtonSpeaker);
			}
		}


		return convertView;
	}

	/**
	 * Adds items one at a time through add(), so each goes through ArrayAdapter's own add and its
	 * change notification.
	 */
	@Override
	public void addAll(Collection<? extends Recording> collection) 
	{
		for (Recording item : collection) 
		{
			this.add(item);

		}
	}

	@Override
	public void add(Recording item) 
	{
		super.add(item);
	}

	/**
	 * Static so it can be called without an adapter reference. The three try blocks are
	 * independent: a failure in one, such as no player or activity yet, is logged and the
	 * remaining steps still run.
	 */
	static public void stopAudio()
	{
		try
		{
			if(mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			if(speakerActive != null)
			{
				speakerActive.setImageResource(R.drawable.btn_play_grey);
				speakerActive = null;
			}			
			positionActive = -1;
			idJokeActive = "";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			if(loading != null && loading.isShowing())
			{
				loading.dismiss();						
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Posted to the UI thread so the delete and generate worker threads can call it; the dialog is
	 * shown only while the activity is not finishing.
	 */
	public void showAlertDialog(final Context context, final String message)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				// The device-default light theme is used on API 14 and later, and the plain
				// builder below that.
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				}
				else
				{
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(message)
				.setCancelable(false);

				builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();

				if(!activity.isFinishing())
				{
					alert.show();					
				}
			}
		});
	}	

	public void showDeleteDialog(final Context context, final int position, final MyRecordingAdapter adapter)
	{
		// The Recording is captured when the dialog opens, so removal later targets this item even
		// if positions shift.
		final Recording record = recordings.get(position);
		
		Log.v("juasapplive", "showDeleteDialog() on position: "+position);
		
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{

				AlertDialog.Builder builder;
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				}
				else
				{
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(context.getResources().getString(R.string.confirmDeleteTask))
				.setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int iid) 
					{
						// Only the itemId goes to the server call.
						final String idTask = record.itemId;
						
						// The server call runs off the UI thread. When it fails the user is told
						// and the row stays; else the row is removed locally, on the UI thread.
						new Thread()		
						{
							public void run()
							{
							    try 
							    {
							    	if(!DeleteTaskDao.DeleteTask(idTask))
							    	{
							    		showAlertDialog(context, context.getResources().getString(R.string.unableConnect));
							    		return;
							    	}
							    }
							    catch (Exception e)
							    {
							        e.printStackTrace();
							    }
							    
							    // The recording itself is removed, not its position, which may be
							    // stale by now.
									Runnable run = new Runnable() {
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
				{
					alert.show();					
				}
			}            
		});
	}

	/**
	 * Builds a share link carrying the recording's itemId as the id parameter and opens a chooser
	 * for an ACTION_SEND text/plain intent. Any exception, including a bad position, is logged and
	 * nothing is shared.
	 */
	private void shareJoke(int position)
	{
		try 
		{
			Recording joke = recordings.get(position);
			
			String shared_url = "http://share.example:8080/lua/juasapplive/web/share_to_joke?id="+joke.itemId;
			
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<p>"+context.getResources().getString(R.string.shareText)+"+</p> <a href=\"" +shared_url+ "\">"+context.getResources().getString(R.string.listenMyJoke)+"</a>"));
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.shareText));
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shared_url);
			context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.confirmShare)));			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}

	/**
	 * On confirm, an analytics event is sent and a worker thread calls GenerateTask. On success it
	 * marks the recording generated, swaps the generate button for the controls, refreshes the
	 * list, then clicks the speaker button to start playback. The three UI posts run in the order
	 * posted, so the click comes after the refresh.
	 */
	public void showGenerateDialog(final Context context, final int position, final LinearLayout generateButton, final RelativeLayout layoutContentControls, final LinearLayout layoutControls, final boolean playable, final ImageButton buttonSpeaker)
	{
		final Recording joke = recordings.get(position);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				}
				else
				{
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(R.string.confirmGenerateTask)
				.setCancelable(false)      		
				.setTitle(R.string.generateRecord);
				builder.setPositiveButton(context.getString(R.string.continuar), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int iid) 
					{	
						final String idTask = joke.itemId;
						
						((JuasappLiveApplication) activity.getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
						.setCategory("Legales generar grabacion")
						.setAction("Aceptación de Legales generar grabacion confirmada")
						.setLabel("Legales generar grabacion")
						.build());  
						
						new Thread()		
						{
							public void run()
							{							
								try 
								{	
									// When it fails, the user is told, generated stays false and
									// nothing else on screen changes.
									if(!GenerateTaskDao.GenerateTask(idTask))
									{
										showAlertDialog(context, context.getResources().getString(R.string.unableConnect));
										return;
									}
									
									// Set before the UI refresh, so getView rebuilds this row with
									// the controls branch.
									joke.generated = true;
									
									activity.runOnUiThread(new Runnable() 
									{                          
										public void run() 
										{
											generateButton.setVisibility(View.INVISIBLE);
											layoutControls.setVisibility(View.VISIBLE);
										}

									});
									
							    	Runnable run = new Runnable() {
						                public void run() {
						                	((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
						                	list.invalidateViews();
						                	list.refreshDrawableState();
						                }
						            };
						            activity.runOnUiThread(run);
		
					            	activity.runOnUiThread(new Runnable() 
					    			{	
										@Override
										public void run() 
										{	
											// performClick runs the speaker listener set in
											// getView, which with nothing playing starts this
											// recording.
											buttonSpeaker.performClick();
											
										}
					    			});
								} 
								catch (Exception e)
								{         					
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

				AlertDialog alert = builder.create();

				if(!activity.isFinishing())
				{
					alert.show();					
				}

				((JuasappLiveApplication) activity.getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Legales generar grabacion")
				.setAction("Pantalla legales generar grabación")
				.setLabel("Pantalla legales generar grabación")
				.build());

				// Looked up after show(), once the dialog's views exist, so links in the message
				// text respond to taps.
				TextView textView = (TextView) alert.findViewById(android.R.id.message);  
				textView.setMovementMethod(LinkMovementMethod.getInstance()); 				
			}
		});
	}

	/**
	 * The context must be an Activity because of the cast; called from the completion listener
	 * with the adapter's own context.
	 */
	public void showShareDialog(final Context context, final int position)
	{
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				}
				else
				{
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(context.getResources().getString(R.string.confirmShareDialog))
				.setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.share), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						// Shares the recording at the position captured when the dialog was built.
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
	 * The per-instance fields below belong to each adapter; the static ones are shared across all
	 * instances and replaced by the latest constructor.
	 */
	Context context;
	LayoutInflater inflater;
	Typeface tf;
	Recording recording;
	List<Recording> recordings;

	ProgressDialog mProgressDialog;
	String filepath;

	static Activity activity;
	static String idJokeActive;
	/**
	 * Button of the playing row, or null when nothing plays; it drives the three cases in the
	 * speaker listener.
	 */
	static ImageButton speakerActive;
	static MediaPlayer mediaPlayer;
	static ProgressDialog loading;
	/**
	 * -1 means no row is playing.
	 */
	static int positionActive = -1;
	ListView list;

	/**
	 * Lets anonymous listeners pass the enclosing adapter to showDeleteDialog.
	 */
	MyRecordingAdapter adapter = this;

	/**
	 * Caches one row's views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder 
	{
		public TextView textName;
		public TextView textDate;
		public LinearLayout layoutCaja;
		public RelativeLayout lyt_general;
		public LinearLayout layoutControls;
		public LinearLayout imageButtonGenerator;
		public ImageButton imageButtonSpeaker;
		public ImageButton imageButtonDownload;
		public ImageButton imageButtonShare;
		public LinearLayout stamp_layout;
		public FrameLayout fl;
		public RelativeLayout layoutContentControls;
		public ImageButton imageGenerator;
	}

	//-----------------------------------------  DOWNLOAD THE AUDIO -------------------------------------------------------------//

	class DownloadFileAsync extends AsyncTask<String, String, String> 
	{
		String url_broma, dir;
		boolean success;

		public DownloadFileAsync(Recording broma)
		{
			url_broma=broma.url;
			dir=filepath+"recordings/"+broma.itemId+".mp3";
			
			Log.v("juasapplive", "Download - URL content: "+url_broma);
			Log.v("juasapplive", "Download - File Path: "+dir);

			// Creates the recordings folder before the first file is written into it.
			File f = new File(filepath+"recordings");
			if(!f.isDirectory()) {f.mkdirs();}

			// Starts true and turns false on any exception while downloading.
			success = true;
		}

		@Override
		protected void onPreExecute() 
		{
			if(!activity.isFinishing())
			{
				mProgressDialog.show();				
			}
		}

		@Override
		protected String doInBackground(String... aurl) 
		{
			int count;
			try 
			{
				Log.v("juasapplive", "Download - Background: URL content: "+url_broma);

				URL url = new URL(url_broma);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				
				// esperamos hasta obtener el tamano
				int lenghtOfFile = conexion.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
				// Both streams are closed by try-with-resources. The data comes from a second
				// stream, openStream, while the length was read from the first connection.
				try (InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(dir))
				{
					byte data[] = new byte[1024];
					long total = 0;
					
					while ((count = input.read(data)) != -1) 
					{
						// total is a long so total*100 cannot overflow an int; e.g. 512 of 2048
						// bytes publishes "25".
						total += count;
						// publicamos el progreso
						publishProgress(""+(int)((total*100)/lenghtOfFile));
						output.write(data, 0, count);
					}
					output.flush();
				}
			} 
			catch (Exception e) 
			{
				success = false;
				// A partial file would be played instead of the stream.
				new File(dir).delete();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) 
		{
			Log.d("ANDRO_ASYNC",progress[0]);
			// Turns the published percentage string back into the bar value.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) 
		{
			// The bar is closed first, then one result alert chosen by success.
			if(mProgressDialog!=null && mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			
			if(success)
			{
				showAlertDialog(context, context.getString(R.string.downloadingSuccess));
			}
			else
			{
				showAlertDialog(context, context.getString(R.string.downloadingError));
			}
		}
	}	

	//-----------------------------------------  END DOWNLOAD THE AUDIO -------------------------------------------------------------//


	//-----------------------------------------  PLAY THE AUDIO -------------------------------------------------------------//


	class Player extends AsyncTask<String, Void, Boolean> 
	{
		private ProgressDialog progress = new ProgressDialog(context);
		ImageButton button;
		File audioFile;
		String url;
		boolean prepared = false;

		public Player(ImageButton button, File audioFile, String url)
		{
			this.button = button;
			this.audioFile = audioFile;
			this.url = url;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			this.progress.setMessage("Buffering...");
			this.progress.show();
		}

		@Override
		protected Boolean doInBackground(final String... args) 
		{
			try 
			{
				// A downloaded copy is played when present; otherwise the URL is streamed.
				if(audioFile.exists())
				{					
					mediaPlayer.setDataSource(audioFile.getAbsolutePath());
				}
				else
				{
					mediaPlayer.setDataSource(url);
				}
				mediaPlayer.prepare();

				prepared = true;
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The result is always null; success is carried by the prepared field instead.
			return null;

		}

		@Override
		protected void onPostExecute(final Boolean prepared) 
		{
			if (this.progress.isShowing()) 
			{
				this.progress.cancel();
			}

			// Reads the field through this, because the parameter of the same name holds the null
			// result.
			if(this.prepared)
			{
				Log.v("", "Prepared");
				
				// Playing keeps the screen on until completion, stop or stopAudio() clears the
				// flag.
				mediaPlayer.start();
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				Log.v("", "Not Prepared");
				
				// On failure the spinner closes, an Error alert appears, and all playing-state
				// statics and the button icon are reset so the next click starts afresh.
				if(loading != null && loading.isShowing())
				{
					loading.dismiss();						
				}
				
				showAlertDialog(context, "Error");
				
				button.setImageResource(R.drawable.btn_play_grey);	
				speakerActive = null;
				positionActive = -1;
				idJokeActive = "";				

				mediaPlayer.reset();
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

		}
	}
}
