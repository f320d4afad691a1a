/*
 * Downloads an XML document from a given URL, parses it with a namespace-aware SAX reader driven
 * by AnnounceHandler, and copies the handler's splash and ticker lists into a new Announce. The
 * parsed result is published through the static currentAnnounce field, so it is shared by every
 * caller and replaced by each successful get.
 */
package es.dravonix.app.juasapplive.dao;

import es.dravonix.app.juasapplive.data.Announce;
import es.dravonix.app.juasapplive.data.AnnounceHandler;
import es.dravonix.app.juasapplive.data.ParsedAnnounceDataSet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AnnounceDAO {
    @SuppressWarnings("unused")
    private static final String TAG = "AnnounceDAO";

    /**
     * Reassigned only after parse completes, so a failed download or parse leaves the previous
     * announce in place; it stays null until the first success.
     */
    public static Announce currentAnnounce = null;

    // -------------------------------------------------------------------------
    // # ERROR MANAGEMENT
    // -------------------------------------------------------------------------
    protected static int lastErrorCode = 0;

    public static final int error() {
        lastErrorCode = 0;
        return lastErrorCode;
    }

    public static Announce get(String url) {
        lastErrorCode = 0;
        Announce ret = null;
        Reader readerResponse = null;
        try {
            URL u = new URL(url);
            /* Get a SAXParser from the SAXPArserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness on, the handler's callbacks receive namespace URIs and
            // local names.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            /* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();

            /* Do not resolve external entities from the downloaded document. */
            try {
                // Turns off both kinds of external entity; a reader that rejects either feature
                // throws SAXException, which is swallowed so parsing goes on with the reader's
                // defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }

            /* Create a new ContentHandler and apply it to the XML-Reader */
            AnnounceHandler myExampleHandler = new AnnounceHandler();
            xr.setContentHandler(myExampleHandler);

            /* Parse the xml-data from our URL. */
            readerResponse = new InputStreamReader(u.openStream());
            // Given a character stream, the parser reads already-decoded characters and does not
            // use the document's declared encoding, so decoding follows the InputStreamReader's
            // platform default charset.
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(readerResponse);
            xr.parse(inputSource);

            /* Our ExampleHandler now provides the parsed data to us. */
            ParsedAnnounceDataSet parsedExampleDataSet = myExampleHandler.getParsedData();

            currentAnnounce = new Announce();
            currentAnnounce._splashList = parsedExampleDataSet.getExtractedSplashs();
            currentAnnounce._tickerList = parsedExampleDataSet.getExtractedTickers();
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = 0;
            ret = null;
        } finally {
            // The reader is still null if the URL, parser setup or stream open failed, so it is
            // closed only when it was opened; a close error is ignored.
            if (readerResponse != null) {
                try {
                    readerResponse.close();
                } catch (IOException ignored) {
                }
            }
        }
        return ret;
    }

}
