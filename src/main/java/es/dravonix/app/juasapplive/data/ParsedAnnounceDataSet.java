/*
 * Collects tickers and splashes in arrival order. The setters append rather than replace, and the
 * getters return the live lists, so callers also see later additions.
 */
package es.dravonix.app.juasapplive.data;

import java.util.ArrayList;

public class ParsedAnnounceDataSet {
	private ArrayList<Ticker> tickerList = new ArrayList<Ticker>();
	private ArrayList<Splash> splashList = new ArrayList<Splash>();
	
	ParsedAnnounceDataSet(){
		
	}
	public ArrayList<Ticker> getExtractedTickers(){
		return this.tickerList;
	}
	public void setExtractedTicker(Ticker aTicker){
		this.tickerList.add(aTicker);
	}
	
	public ArrayList<Splash> getExtractedSplashs(){
		return this.splashList;
	}
	public void setExtractedSplash(Splash aSplash){
		this.splashList.add(aSplash);
	}
	
}
