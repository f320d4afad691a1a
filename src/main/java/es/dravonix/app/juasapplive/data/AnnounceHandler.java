/*
 * Parses announcement XML with SAX into a ParsedAnnounceDataSet of tickers and promos.
 * startElement raises a boolean flag for each known element name and, on ticker or promo, starts a
 * new Ticker or Splash carrying its id attribute. characters uses the raised flags to append text
 * to a field of that current object. endElement lowers the flag and, on ticker or promo, adds the
 * object to the data set. startDocument swaps in a fresh data set, and getParsedData hands it out
 * once parsing has ended.
 */
package es.dravonix.app.juasapplive.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnnounceHandler extends DefaultHandler {
	 
    // ===========================================================
    // Fields
    // ===========================================================
 
    private boolean in_outertag = false;
    /**
     * Each flag follows only the open and close events of one element name, not its depth, so an
     * element nested inside another of the same name clears the shared flag at the inner close.
     */
    private boolean in_innertag = false;
    private boolean in_AnnounceList = false;
    private boolean in_tickers = false;
    private boolean in_ticker = false;
    private boolean in_StartDate = false;
    private boolean in_EndDate = false;
    private boolean in_data = false;
    private boolean in_text_ES = false;
    private boolean in_text_EN = false;
    private boolean in_promos = false;
    private boolean in_promo = false;
    private boolean in_url_ES = false;
    private boolean in_url_IT = false;
    private boolean in_url_FR = false;
    private boolean in_url_EN = false;
    private boolean in_width = false;
    private boolean in_height = false;
    
    
    /**
     * Replaced at each startDocument, so one handler can parse several documents with separate
     * results, while a reference taken earlier keeps the old data.
     */
    private ParsedAnnounceDataSet myParsedAnnounceDataSet = new ParsedAnnounceDataSet();
    /**
     * The object being filled: created at the open tag, and still referenced after the close tag
     * adds it, until the next open tag replaces it.
     */
    private Ticker ticker;
    private Splash splash;
 
    // ===========================================================
    // Getter & Setter
    // ===========================================================
 
    public ParsedAnnounceDataSet getParsedData() {
            // Returns the data set itself, so reading it in the middle of a parse shows a partial
            // result.
            return this.myParsedAnnounceDataSet;
    }
 
    // ===========================================================
    // Methods
    // ===========================================================
    
	@Override
	public void startDocument() throws SAXException {
		// Without this reset, a second parse would append to the lists from the first parse.
		this.myParsedAnnounceDataSet = new ParsedAnnounceDataSet();
	}
 
    @Override
    public void endDocument() throws SAXException {
            // Nothing to do
    }
 
    /** 
     * Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">*/
    @Override
    public void startElement(String namespaceURI, 
                           String localName, 
                           String qName, 
                           Attributes atts) throws SAXException {
            // Names are matched by exact, case-sensitive local name; qName and namespace are
            // ignored, and an unknown name falls through with no effect.
            if (localName.equals("outertag")) {
                    this.in_outertag = true;
            }else if (localName.equals("innertag" )) {
                    this.in_innertag = true;
            }else if (localName.equals("AnnounceList" )) {
                    this.in_AnnounceList = true;
            }else if (localName.equals("tickers" )) {
                    this.in_tickers = true;
            }else if (localName.equals("promos" )) {
                this.in_promos = true;
            }else if (localName.equals("ticker" )) {
                    /** Create a new Ticker object when the ticker tag opens */
                    this.ticker = new Ticker();
                    this.in_ticker = true;
                    // getValue returns null when the id attribute is absent, so _id may be null.
                    String attrValue = atts.getValue("id");
                    ticker._id = attrValue;
            }else if (localName.equals("promo" )) {
                    this.in_promo = true;
                    this.splash = new Splash();
                    String attrValue = atts.getValue("id");
                    this.splash._id = attrValue;
            }else if (localName.equals("StartDate" )) {
                    this.in_StartDate = true;
            }else if (localName.equals("EndDate" )) {
                this.in_EndDate = true;
            }else if (localName.equals("data" )) {
                this.in_data = true;
            }else if (localName.equals("text_ES" )) {
                this.in_text_ES = true;
            }else if (localName.equals("text_EN" )) {
                this.in_text_EN = true;
            }else if (localName.equals("url_ES" )) {
                this.in_url_ES = true;
            }else if (localName.equals("url_IT" )) {
                this.in_url_IT = true;
            }else if (localName.equals("url_FR" )) {
                this.in_url_FR = true;
            }else if (localName.equals("url_EN" )) {
                this.in_url_EN = true;
            }else if (localName.equals("width" )) {
                this.in_width = true;
            }else if (localName.equals("height" )) {
                this.in_height = true;
            }
    }
 
    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String namespaceURI, 
                           String localName, 
                           String qName) 
              throws SAXException {
            if (localName.equals("outertag")) {
                    this.in_outertag = false;
            }else if (localName.equals("innertag" )) {
                    this.in_innertag = false;
            }else if (localName.equals("AnnounceList" )) {
                    this.in_AnnounceList = false;
            }else if (localName.equals("tickers" )) {
                    this.in_tickers = false;
            }else if (localName.equals("ticker" )) {
                    this.in_ticker = false;
                    // The ticker joins the list only when its close tag arrives, so the list keeps
                    // document order and a parse that stops inside a ticker leaves it out.
                    myParsedAnnounceDataSet.setExtractedTicker(ticker);
            }else if (localName.equals("promos" )) {
                this.in_promos = false;
            }else if (localName.equals("promo" )) {
                this.in_promo = false;
                // As with tickers, a promo is added to the splash list only at its close tag.
                myParsedAnnounceDataSet.setExtractedSplash(splash);
            }else if (localName.equals("StartDate" )) {
                    this.in_StartDate = false;
            }else if (localName.equals("EndDate" )) {
                this.in_EndDate = false;
            }else if (localName.equals("data" )) {
                this.in_data = false;
            }else if (localName.equals("text_ES" )) {
                this.in_text_ES = false;
            }else if (localName.equals("text_EN" )) {
                this.in_text_EN = false;
            }else if (localName.equals("url_ES" )) {
                this.in_url_ES = false;
            }else if (localName.equals("url_IT" )) {
                this.in_url_IT = false;
            }else if (localName.equals("url_FR" )) {
                this.in_url_FR = false;
            }else if (localName.equals("url_EN" )) {
                this.in_url_EN = false;
            }else if (localName.equals("width" )) {
                this.in_width = false;
            }else if (localName.equals("height" )) {
                this.in_height = false;
            }
    }
 
    /** Gets be called on the following structure:
     * <tag>characters</tag> */
    @Override
    public void characters(char[] ch, 
                           int start, 
                           int length) {
            // A parser may hand one element's text in several chunks (at an entity, say): text
            // fields keep them all.
            // Tickers take precedence over promos if both flags are set. Text outside a ticker or
            // promo is dropped, and url_*, width and height inside a ticker are ignored.
            if(this.in_tickers){
            	// Text between a ticker's child elements, such as indentation, arrives with no
            	// field flag set and is dropped.
            	if(this.in_ticker){
            		if(this.in_StartDate){
            			// Fields start null; append turns the first chunk into the value and
            			// concatenates later ones, e.g. "Hola" then " mundo" gives "Hola mundo".
            			ticker._StartDate = append(ticker._StartDate, ch, start, length);
            		}else if(this.in_EndDate){
            			ticker._EndDate = append(ticker._EndDate, ch, start, length);
            		}else if(this.in_data){
            			ticker._data = append(ticker._data, ch, start, length);
            		}else if(this.in_text_ES){
            			ticker._text_ES = append(ticker._text_ES, ch, start, length);
            		}else if(this.in_text_EN){
            			ticker._text_EN = append(ticker._text_EN, ch, start, length);
            		}
            	}
            }else if(this.in_promos){
            	if(this.in_promo){
            		if(this.in_StartDate){
            			// The date, data and text flags are shared with tickers; only in_tickers
            			// being false routes this text to the splash.
            			splash._StartDate = append(splash._StartDate, ch, start, length);
            		}else if(this.in_EndDate){
            			splash._EndDate = append(splash._EndDate, ch, start, length);
            		}else if(this.in_data){
            			splash._data = append(splash._data, ch, start, length);
            		}else if(this.in_text_ES){
            			splash._text_ES = append(splash._text_ES, ch, start, length);
            		}else if(this.in_text_EN){
            			splash._text_EN = append(splash._text_EN, ch, start, length);
            		}else if(this.in_url_ES){
            			splash._url_ES = append(splash._url_ES, ch, start, length);
            		}else if(this.in_url_IT){
            			splash._url_IT = append(splash._url_IT, ch, start, length);
            		}else if(this.in_url_FR){
            			splash._url_FR = append(splash._url_FR, ch, start, length);
            		}else if(this.in_url_EN){
            			splash._url_EN = append(splash._url_EN, ch, start, length);
            		}else if(this.in_width){
            			// The text must be a bare integer, its chunks read on from the value so far.
            			// Whitespace or other characters make parseInt throw NumberFormatException,
            			// which is unchecked and propagates out of this method.
            			splash._width = Integer.parseInt(append(splash._width == null ? null : splash._width.toString(), ch, start, length));
            		}else if(this.in_height){
            			// Height follows the same rule as width; the null check lets the first
            			// chunk start from nothing rather than from the text "null".
            			splash._height = Integer.parseInt(append(splash._height == null ? null : splash._height.toString(), ch, start, length));
            		}
            	}
            }
    }

    /**
     * Builds a new String on each call; a null text marks the first chunk of a field, and a
     * zero-length chunk gives an empty string or leaves the text unchanged.
     */
    private static String append(String text, char[] ch, int start, int length) {
            return text == null ? new String(ch, start, length) : text + new String(ch, start, length);
    }
}
