/*
 * Runs a single HTTP GET and exposes its response body in several forms. The constructor sets a
 * 5-second connect timeout and a 15-second read timeout and builds the request. run() must be
 * called first, because it fills response and responseContent. Before that, every getContentAs
 * method fails on a null stream. run turns network failures into ExceptionLoopsUnrechable and any
 * status other than 200 into ExceptionLoopsError. The body stream can be read only once, so each
 * request should use just one of getContentAsFile, getContentAsRecordset, getContentAsXml or
 * debugResponse.
 */
package net.pellaro.android.Utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Wrapper for Android HttpClient Class
 * 
 */
public class FileRequest {
    static final String ENCODING = "UTF-8";
    /**
     * Size in bytes of each chunk copied by getContentAsFile.
     */
    static final int BUFFER_SIZE = 16384;

    /**
     * 15 seconds socket timeout
     */
    static final int TIMEOUT_FETCH = 15000;

    /**
     * 5 seconds connect timeout
     */
    static final int TIMEOUT_CONNECTION = 5000;

    private DefaultHttpClient httpClient;
    /**
     * Both stay null until run() succeeds in executing the request.
     */
    private HttpResponse response;
    private InputStream responseContent;
    private HttpGet httpGet;
    private Context context;

    /**
     * File Request
     * 
     * @param context
     * @param url
     */
    public FileRequest(Context context, String url) {
        this.context = context;
        final HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        httpParameters.setParameter(HttpConnectionParams.SO_TIMEOUT, TIMEOUT_FETCH);
        httpClient = new DefaultHttpClient(httpParameters);

        // URI.create throws an unchecked IllegalArgumentException for a malformed url, so a bad
        // address fails here rather than in run().
        httpGet = new HttpGet(URI.create(url));
    }

    /**
     * Call the file request
     * 
     * @throws ClientProtocolException
     * @throws IOException
     * @throws ExceptionLoops
     * @throws ExceptionLoopsLogin
     * @throws InterruptedException
     */
    public void run() throws ClientProtocolException, IOException, ExceptionLoops, ExceptionLoopsLogin, InterruptedException {

        // Each caught type is an IOException. A ClientProtocolException from execute is also an
        // IOException, so it reaches the last catch and becomes ExceptionLoopsUnrechable too.
        try {
            response = httpClient.execute(httpGet);
        } catch (SocketException e) {
            throw new ExceptionLoopsUnrechable(context);
        } catch (SocketTimeoutException e) {
            throw new ExceptionLoopsUnrechable(context);
        } catch (UnknownHostException e) {
            throw new ExceptionLoopsUnrechable(context);
        } catch (NoHttpResponseException e) {
            throw new ExceptionLoopsUnrechable(context);
        } catch (ConnectTimeoutException e) {
            throw new ExceptionLoopsUnrechable(context);
        } catch (IOException e) {
            throw new ExceptionLoopsUnrechable(context);
        }

        // The body stream is taken before the status is checked, so it is set even when the status
        // leads to an exception.
        responseContent = response.getEntity().getContent();

        final StatusLine line = response.getStatusLine();
        if (ModelSettings.debug) Log.v("Status", line.getStatusCode() + "");
        // Only 200 returns normally. A 404 gets the localized error_server_down text. Any other
        // status builds a message such as "Response error: 500 - Internal Server Error".
        switch (line.getStatusCode()) {
            case HttpStatus.SC_OK:
                return;
            case HttpStatus.SC_NOT_FOUND:
                throw new ExceptionLoopsError(context.getResources().getString(R.string.error_server_down));
            default:
                throw new ExceptionLoopsError("Response error: " + line.getStatusCode() + " - " + line.getReasonPhrase());

        }
    }

    /**
     * Get a filled file object
     * 
     * @param file
     * @return
     * @throws IOException
     * @throws ExceptionLoopsUnrechable
     * @throws ExceptionLoops
     */
    public File getContentAsFile(File file) throws IOException, ExceptionLoopsUnrechable, ExceptionLoops {
        try {
            int numread;
            final FileOutputStream out = new FileOutputStream(file);

            final byte[] buf = new byte[BUFFER_SIZE];

            // Copies until read returns 0 or -1, then closes both the file and the response stream
            // on success.
            while ((numread = responseContent.read(buf)) > 0) {
                out.write(buf, 0, numread);
            }
            out.close();
            responseContent.close();
        } catch (SocketException e) {
            throw new ExceptionLoopsUnrechable("Network timeout, please try again");
        } catch (SocketTimeoutException e) {
            throw new ExceptionLoopsUnrechable("Network timeout, please try again");
        } catch (IOException e) {
            // A full disk is detected only by this exact exception message and is reported with
            // the localized error_file_create text. Any other IOException is rethrown unchanged.
            if ("No space left on device".equals(e.getMessage())) {
                throw new ExceptionLoops(context.getString(R.string.error_file_create), false);
            } else {
                throw e;
            }
        }

        // Returns the same File object the caller passed in, now holding the body.
        return file;
    }

    /**
     * Get an Array List of Hash Maps from the response content
     * 
     * @return an array list
     * @throws XmlPullParserException
     * @throws IOException
     */
    public ArrayList<HashMap<String, String>> getContentAsRecordset() throws XmlPullParserException, IOException {

        ArrayList<HashMap<String, String>> recordset = null;
        HashMap<String, String> currentRow = null;
        final XmlPullParser parser = Xml.newPullParser();

        parser.setInput(responseContent, null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // A pull parser reports START_DOCUMENT first, so the list exists before any
                    // ROW tag is reached.
                    recordset = new ArrayList<HashMap<String, String>>();
                    break;
                case XmlPullParser.START_TAG:
                    // Each ROW element, at any depth and matched case-insensitively, becomes one
                    // map of its attributes. Element text and other tags are ignored. Example:
                    // <ROWS><ROW id="1" name="a"/></ROWS> gives [{id=1, name=a}].
                    if (parser.getName().equalsIgnoreCase("ROW")) {
                        currentRow = new HashMap<String, String>();

                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            currentRow.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }

                        recordset.add(currentRow);
                    }

                    break;
            }
            eventType = parser.next();
        }

        return recordset;
    }

    /**
     * Get an XML pull parser over the response content
     * 
     * @return a pull parser
     * @throws XmlPullParserException
     */
    public XmlPullParser getContentAsXml() throws XmlPullParserException {
        // A null encoding lets the parser detect the encoding itself. The returned parser sits at
        // START_DOCUMENT, and the caller drives it.
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(responseContent, null);

        return parser;
    }

    /**
     * Dump a return stream
     * 
     * @param is
     */
    protected void debugResponse(InputStream is) {
        // Reads the whole stream line by line with the default charset, so it consumes the body.
        // It always closes the stream but logs the text only when debugging is on.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (ModelSettings.debug) Log.v("Request return", sb.toString());
    }
}
