/*
 * Carries one ticker's id, dates, data and two texts, each null until set.
 */
package es.dravonix.app.juasapplive.data;

public class Ticker {
	public static String TAG = "Ticker";
	
	public String _id;
	public String _StartDate;
	public String _EndDate;
	public String _data;
	public String _text_ES;
	public String _text_EN;
	
	public Ticker(){
	}
}
