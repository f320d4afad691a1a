/*
 * Groups a ticker list, a splash list and a status string in public, mutable fields.
 */
package es.dravonix.app.juasapplive.data;

import java.util.ArrayList;

public class Announce {
	
	public static final String TAG = "Announce";
	public ArrayList<Ticker> _tickerList = new ArrayList<Ticker>();
	public ArrayList<Splash> _splashList = new ArrayList<Splash>();
	public String _status;

	
	public Announce(){
	}
}
