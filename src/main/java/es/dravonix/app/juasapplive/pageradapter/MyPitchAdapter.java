/*
 * Fills a ListView with one row per Pitch voice, each showing the voice's name and icon, a button
 * that plays a sample of the voice and a button that opens CallActivity. A single static
 * MediaPlayer, with the static speakerActive and positionActive, is shared by every row and every
 * adapter instance, so starting one sample stops another. getView inflates or recycles a row
 * through ViewHolder, sizes it from the screen height and attaches click listeners that capture
 * the row's position and the pitch's name and value. The call button and a tap on the row both
 * stop playback and start CallActivity with those two values as extras.
 */
package es.dravonix.app.juasapplive.pageradapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.dravonix.app.juasapplive.CallActivity;
import es.dravonix.app.juasapplive.R;
import es.dravonix.app.juasapplive.entity.Pitch;
import es.dravonix.app.juasapplive.util.DataStore;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class MyPitchAdapter extends ArrayAdapter<Pitch> 
{

	 Context context;
     ListView list;
     LayoutInflater inflater;
     Typeface tf;
     
     /**
      * The button showing the stop icon; its icon goes back to play when a click stops playback or
      * starts another sample.
      */
     static ImageButton speakerActive;
 	 static MediaPlayer mediaPlayer;
 	 /**
 	  * Row index of the sample last started; it stays -1 until the first play.
 	  */
 	 static int positionActive=-1;
 	 static String idJokeActive;
 	 /**
 	  * Static so that getView and the click listeners reach the activity passed to the latest
 	  * constructor; getView reads its window manager for the screen size.
 	  */
 	 static Activity activity;
     MyPitchAdapter adapter = this;
     ProgressDialog mProgressDialog;
     static ProgressDialog loading;
 	 MediaPlayer player ;
     List<Pitch> pitchs;
     TextView creditText;
     /**
      * Overwritten on every getView call; the listeners use the final copies made from it, not
      * this field.
      */
     Pitch pitch;
    

 	 
	public MyPitchAdapter(Context context,List<Pitch> npitchs,Activity nactivity,ListView nlist, TextView creditText) {
	    super(context, R.layout.mypitchitem,npitchs);
	    this.context = context;
	    MyPitchAdapter.activity=nactivity;
	    this.list=nlist;
	    inflater = LayoutInflater.from(context);
		tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/Lato-Regular.ttf");
		  
		this.pitchs=npitchs;
        this.creditText = creditText;
	  	// Each construction replaces the shared static player, releasing the one before.
	  	if (mediaPlayer != null) mediaPlayer.release();
	  	// A fresh, idle player; it gets no data source until a speaker button is clicked.
	  	mediaPlayer = new MediaPlayer();	  	
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
	    ViewHolder holder;
	    View view = row;

	    if (view == null){
	    	if (DataStore.DBG)
    			Log.v("juasapplive", "MyRecordingAdapter.getView(): new view on position: "+position);
	    	
            view = inflater.inflate(R.layout.mypitchitem, null);
	    	
	        holder = new ViewHolder();
	        holder.textName = (TextView) view.findViewById(R.id.textName);
	        holder.textName.setTypeface(tf);
	         holder.layoutCaja = (LinearLayout)view.findViewById(R.id.jokeBox);
	          holder.lyt_general =  (RelativeLayout)view.findViewById(R.id.lyt_general);

	            holder.layoutControls = (LinearLayout) view.findViewById(R.id.layoutRecordControls);
	            holder.imageButtonSpeaker = (ImageButton) view.findViewById(R.id.imageButtonSpeaker);
                holder.imageButtonContinue = (ImageButton) view.findViewById(R.id.imageButtonContinue);
	            holder.layoutContentControls = (RelativeLayout) view
	                    .findViewById(R.id.layoutContentControls);
                holder.icono = (ImageView) view.findViewById(R.id.Icono);


                view.setTag(holder);
	    }
	    
	    else{
	    	if (DataStore.DBG)
    			Log.v("juasapplive", "MyRecordingAdapter.getView(): recycle view on position: "+position);
	        // A recycled row keeps its holder, so the view lookups run only once per inflated row.
	        holder = (ViewHolder) view.getTag();

	    }
	    
	    pitch = pitchs.get(position);
 	  	//Recibe altura de la pantalla

        Display display = activity.getWindowManager().getDefaultDisplay();
 	  	int height;
        // getSize is used from API level 13 on; older versions fall back to getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else
        {
            height = display.getHeight();
        }
        // Each row is 15.4 percent of the screen height: a 1920-pixel screen gives (int) 295.68 =
        // 295 pixels.
        int item_height_px = (int) (height * 0.154);

 	  	AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, item_height_px);
        holder.layoutCaja.setLayoutParams(layoutParams);
 	  	
 	  	holder.textName.setText(pitch.name);
 	  	
        holder.layoutControls.setVisibility(View.VISIBLE);
 	  	
 	  	final double pitch_actual = pitch.pitch;
        final String pitch_name = pitch.name;

        holder.icono.setImageResource(pitch.pic);

	    // Every bind resets both buttons to enabled, with their idle icons, whatever state the
	    // recycled row showed before.
	    holder.imageButtonSpeaker.setEnabled(true);
        holder.imageButtonSpeaker.setImageResource(R.drawable.btn_play_grey);


        holder.imageButtonContinue.setEnabled(true);
        holder.imageButtonContinue.setImageResource(R.drawable.llamar);

	    // play or stop the sample of this voice
	    holder.imageButtonSpeaker.setOnClickListener(new View.OnClickListener()
	    {
	      @Override
	      public void onClick(View v) {
		        	try {
                        // The path uses the language's display name, not its code, and the 1-based
                        // row position. Row 0 in an English locale reads "sounds/English/1.mp3". A
                        // missing file throws IOException, which is only logged, and nothing
                        // plays. The player keeps its own copy of the descriptor, so afd is closed
                        // at the end.
                        String locale=Locale.getDefault().getDisplayLanguage().toString();
                        String path="sounds/"+locale+"/"+String.valueOf(position+1)+".mp3";


			            final AssetFileDescriptor afd = context.getAssets().openFd(path);


                        ImageButton button = (ImageButton) v;
				        // When nothing is playing, the player is reset and this row's sample
				        // starts straight away.
				        if (!mediaPlayer.isPlaying())
				        {
				        	mediaPlayer.stop();
				        	mediaPlayer.reset();
				        	Log.d("Button", "Press audio button 1");
				        	button.setImageResource(R.drawable.btn_stop_grey);
				        	speakerActive=button;
				        	positionActive=position;
				        	mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
							mediaPlayer.prepare();
							mediaPlayer.start();
					    }
					    else
					    {
					    	
					 	    mediaPlayer.stop();
					 	    mediaPlayer.reset();
						    // speakerActive is set here, because the player is started only on
						    // paths in this listener that assign it first.
						    speakerActive.setImageResource(R.drawable.btn_play_grey);
							// clicking the item that is playing only stops it
							if(positionActive!=position)
							{
								button.setImageResource(R.drawable.btn_stop_grey);
							 	speakerActive=button;
							 	positionActive=position;
					    		mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
								mediaPlayer.prepare();
					  		  	mediaPlayer.start();
							 	
							}
						}
						afd.close();


		        	} catch (IOException e)
                    {
				        e.printStackTrace();
			        }                  

				}
	    });

        holder.imageButtonContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // Stopping before the launch keeps the sample from playing on under the call
                // screen.
                mediaPlayer.stop();
                mediaPlayer.reset();

                Intent intent = new Intent(context, CallActivity.class);
                intent.putExtra("pitchActivity",pitch_name);
                // The pitch value goes as a double extra under "pitch", and the voice name under
                // "pitchActivity".
                intent.putExtra("pitch",pitch_actual);

                context.startActivity(intent);

            }
        });
	    
	    // The whole row acts like the call button, with the same stop-and-launch steps.
	    view.setOnClickListener(new View.OnClickListener() {
	    	@Override
		      public void onClick(View v) {

                //Stop audio
                mediaPlayer.stop();
                mediaPlayer.reset();

	            Intent intent = new Intent(context, CallActivity.class);
                intent.putExtra("pitchActivity",pitch_name);
                intent.putExtra("pitch",pitch_actual);

                context.startActivity(intent);



	         }
	      });

	    
		return view;
	  }

	

	@Override
	public void addAll(Collection<? extends Pitch> collection) {
		  // Each element goes through the overridden add, one at a time, in the collection's
		  // iteration order.
		  for(Pitch obj : collection){
		        add(obj);
		    }
	}
	
    @Override
    public void add(Pitch object)
    {
        super.add(object); 
    }

    /**
     * Caches a row's child views in its tag so that rebinding skips findViewById.
     */
    private class ViewHolder
    {
    	public RelativeLayout lyt_general;
    	public LinearLayout lyt_central;  
    	public LinearLayout layoutCaja;
        public TextView textName;

    	/*  Componentes menú de Controles */
        public RelativeLayout layoutContentControls;
        public LinearLayout layoutControls;

        public ImageButton imageButtonSpeaker;
        public ImageButton imageButtonContinue;

        public ImageView icono;


    }//ViewHolder


}
