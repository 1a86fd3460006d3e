/*
 * Talks to a remote map service over HTTP. It looks up addresses, fetches map data with points of
 * interest, and downloads map tiles, handing each result back to MapMIDlet. A start method records
 * a request, and run dispatches on requestType to one request method. That method opens a
 * connection, sends the request, reads the whole reply and calls a MapMIDlet callback:
 * showSearchResult, handleMapData or saveMap. The two SOAP requests build their XML body in a
 * buffer that sendBufferedBody sends with its length, and address replies are cut apart by plain
 * string search in parseAddresses.
 */
package com.renvomex.mmaps;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one HTTP request on a new thread for each start call. The start methods store their
 * parameters and requestType in fields, and run() reads them on that thread. These fields, and the
 * connection and stream fields, are shared by every thread this object starts; they are not kept
 * per request. run is synchronized, so a request started from inside another one's callback (the
 * map bundle after the map data) waits until the first has closed its connection.
 */
class MapDownloader implements Runnable {


    /**
     * Receives every result and every error of this downloader; it is set once in the constructor.
     */
    private MapMIDlet midlet;

    //informazioni generiche
    private int requestType;

    //informazioni per la richiesta di indirizzi
    private String street, city;

    //informazioni per la richiesta di cartografia
    private String latitude, longitude;
    /**
     * Category ids for the point-of-interest request; null is sent as an empty category array by
     * buildCategoryXml.
     */
    private int categories[];

    // informazioni per il download delle tile
    private String tilePath;

    /**
     * Connection and streams of the request in progress; the finally block of each request method
     * closes whichever of them are non-null.
     */
    HttpConnection connection = null;
    OutputStream outputStream = null;
    DataInputStream inputStream = null;

    /**
     * Status code of the last request that got a response; any value other than HTTP_OK ends that
     * request with an IOException.
     */
    int responseCode;


    public MapDownloader(MapMIDlet midlet) {
        this.midlet = midlet;
        // With requestType 0, run matches no case and returns without doing anything, so run is
        // only useful after one of the start methods.
        this.requestType=0;
    }

    //////////////////////////////

    public void startAddressSearch(String street, String city) {
        // Both strings must be non-null, because requestAddress passes them to escapeXml, which
        // reads their length before they are placed in the XML body.
        this.street = street;
        this.city = city;
        requestType=1;
        Thread t = new Thread(this);
        t.start();
    }

    public void startPoiSearch(String latitude, String longitude, int[] categories){
        // The coordinate strings are written into the request body as they are, inside elements
        // declared xsd:int, with no escaping.
        this.latitude = latitude;
        this.longitude = longitude;
        this.categories = categories;
        requestType=2;
        Thread t = new Thread(this);
        t.start();
    }

    public void startTileDownload(String path) {
        // path is appended to the fixed tile base address without any encoding.
        this.tilePath = path;
        requestType=3;
        Thread t = new Thread(this);
        t.start();
    }


    /////////////////////////////

    public synchronized void run() {
        try {
            // Chooses the request from requestType, which the most recent start call set.
            switch(requestType){
                case 1: //richiesta indirizzi
                    requestAddress(street, city);
                    break;

                case 2: //richiesta punti di interesse
                    requestPoiShapes(latitude, longitude, categories);
                    break;

                case 3: //richiesta downlaod tile
                    downloadTile(tilePath);
                    break;
            }
        } catch (Exception ex) {
            // Reached alike by connection failures, non-OK status codes, read errors and
            // exceptions thrown by the MapMIDlet callbacks; by then the request method's finally
            // block has already closed the connection.
            midlet.showConnectionError(ex);
        }
    }




    //////////////////////////////////////////////////////////////////////
    // Metodo di richiesta download Tile
    //////////////////////////////////////////////////////////////////////

    private void downloadTile(String path)
            throws java.io.IOException {

        try {
            try {
                // A plain GET on the tile path; Connector.open without a mode argument opens the
                // connection read-write.
                connection = (HttpConnection) Connector.open("http://mapservice.example/tutcittamap/tuttocitta/maps/" + path);
            } catch (Exception ex) {
                // Any failure of Connector.open is turned into an IOException, which run then
                // passes to showConnectionError.
                throw new IOException("Connector.open returned " + connection);

            }
            connection.setRequestMethod(HttpConnection.GET);
            // getResponseCode sends the request and waits for the status line; the request method
            // had to be set before this.
            responseCode = connection.getResponseCode();
            if (responseCode == HttpConnection.HTTP_OK) {


                inputStream = connection.openDataInputStream();

                // getLength returns the Content-Length header, or -1 when the server sends none;
                // the long value is cast to int.
                int len = (int) connection.getLength();

                // With a known length, readFully fills exactly len bytes, so a 2048-byte tile
                // gives a 2048-byte array. With -1 or 0, bytes are read one at a time until read
                // returns -1.
                if (len > 0) {
                    byte[] b = new byte[len];
                    inputStream.readFully(b);
                    // The tile bytes go to saveMap unchanged; nothing here checks their format.
                    midlet.saveMap(b);
                } else {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = inputStream.read()) != -1) {
                        bos.write(ch);
                    }
                    byte[] b = bos.toByteArray();
                    midlet.saveMap(b);
                }

            } else {
                throw new IOException("HTTP response code: "+ responseCode);
            }

        } finally {
            // The streams are closed before the connection they belong to.
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }




    }




    //////////////////////////////////////////////////////////////////////
    // Metodo di parsing della risposta di ricerca indirizzo
    //////////////////////////////////////////////////////////////////////

    private Vector parseAddresses(byte[] b) {
        // The reply is decoded with the platform's default character encoding.
        String xml = new String(b);

        // searchIndex points at the start of the current record's tag; controlIndex walks through
        // that record's fields.
        int searchIndex = 0;
        int controlIndex = 0;
        Vector v = new Vector();

        // These values live outside the loop, so a record in which a field's tag is not found
        // keeps the previous record's value, or "" for the first record.
        String address = "";
        String streetNumber = "";
        String lat = "";
        String lon = "";
        String region = "";
        String postalCode = "";
        String city = "";
        String province = "";

        // The loop ends once indexOf returns -1, that is, when no further record tag follows.
        while (searchIndex < xml.length() && searchIndex > -1) {
            searchIndex = xml.indexOf("<ns101:A_info", searchIndex);

            // Each field search below runs from this record's tag toward the end of the text, so a
            // tag missing here is taken from a later record if one follows.
            if (searchIndex > 0) {

                //////////////////////////////
                // indirizzo
                //////////////////////////////


                controlIndex = xml.indexOf("<address", searchIndex);
                // Worked example: in <address xsi:type='xsd:string'>VIA ROMA</address>,
                // controlIndex first points at "<address", then at the following ">", then one
                // past it. endIndex is the next "<", so the value is "VIA ROMA".
                if (controlIndex < xml.length() && controlIndex > -1) {
                    controlIndex = xml.indexOf(">", controlIndex);
                    controlIndex++;

                    int endIndex = xml.indexOf("<", controlIndex);
                    // A value is taken only while fewer than ten records are collected. From the
                    // eleventh record on, MapInfo is still built, but with the values left from
                    // the tenth.
                    if (v.size() < 10) address = xml.substring(controlIndex, endIndex);
                }

                //////////////////////////////
                // lat:
                //////////////////////////////

                controlIndex = xml.indexOf("<lat", searchIndex);
                // Same three steps as for address: find the tag, then its ">", then the text up to
                // the next "<".
                if (controlIndex < xml.length() && controlIndex > -1) {
                    controlIndex = xml.indexOf(">", controlIndex);
                    controlIndex++;

                    int endIndex = xml.indexOf("<", controlIndex);
                    if (v.size() < 10) lat = xml.substring(controlIndex, endIndex);
                }

                //////////////////////////////
                // lon:
                //////////////////////////////

                controlIndex = xml.indexOf("<lon", searchIndex);
                if (controlIndex < xml.length() && controlIndex > -1) {
                    controlIndex = xml.indexOf(">", controlIndex);
                    controlIndex++;

                    int endIndex = xml.indexOf("<", controlIndex);
                    if (v.size() < 10) lon = xml.substring(controlIndex, endIndex);
                }

                //////////////////////////////
                // il num:
                //////////////////////////////

                controlIndex = xml.indexOf("<num", searchIndex);
                // A search by prefix: "<num" matches the first tag after the record whose name
                // begins with num.
                if (controlIndex < xml.length() && controlIndex > -1) {
                    controlIndex = xml.indexOf(">", controlIndex);
                    controlIndex++;

                    int endIndex = xml.indexOf("<", controlIndex);
                    if (v.size() < 10) streetNumber = xml.substring(controlIndex, endIndex);
                }

                //////////////////////////////
                // il cap:
                //////////////////////////////

                controlIndex = xml.indexOf("<cap", searchIndex);
                // cap holds the postal code.
                if (controlIndex < xml.length() && controlIndex > -1) {
                    controlIndex = xml.indexOf(">", controlIndex);
                    controlIndex++;

                    int endIndex = xml.indexOf("<", controlIndex);
                    if (v.size() < 10) postalCode = xml.substring(controlIndex, endIndex);
                }

                //////////////////////////////
                // region:
                //////////////////////////////

                controlIndex = xml.indexOf("<reg", searchIndex);
                if (controlIndex < xml.length() && controlIndex > -1) {
                    controlIndex = xml.indexOf(">", controlIndex);
                    controlIndex++;

                    int endIndex = xml.indexOf("<", controlIndex);
                    if (v.size() < 10) region = xml.substring(controlIndex, endIndex);
                }

                //////////////////////////////
                // la provincia:
                //////////////////////////////

                controlIndex = xml.indexOf("<prov", searchIndex);
                // "<prov" is a prefix search too, like the other fields.
                if (controlIndex < xml.length() && controlIndex > -1) {
                    controlIndex = xml.indexOf(">", controlIndex);
                    controlIndex++;

                    int endIndex = xml.indexOf("<", controlIndex);
                    if (v.size() < 10) province = xml.substring(controlIndex, endIndex);
                }

                //////////////////////////////
                // la city:
                //////////////////////////////

                controlIndex = xml.indexOf("<city", searchIndex);
                if (controlIndex < xml.length() && controlIndex > -1) {
                    controlIndex = xml.indexOf(">", controlIndex);
                    controlIndex++;

                    int endIndex = xml.indexOf("<", controlIndex);
                    if (v.size() < 10) city = xml.substring(controlIndex, endIndex);
                }

                // MapInfo takes its arguments in the order address, lat, lon, streetNumber,
                // postalCode, region, province, city, which is not the order in which they are
                // parsed.
                MapInfo info = new MapInfo(address, lat, lon, streetNumber, postalCode, region, province, city);
                v.addElement(info);
                // The next record search starts after this record's own tag, also when a field
                // of it was not found.
                searchIndex = searchIndex + "<ns101:A_info".length();

            }
        }

        // An empty reply, or one without any record tag, gives null instead of an empty Vector,
        // and that null is what showSearchResult receives.
        if (v.size() == 0) {
            return null;
        } else {
            return v;
        }
    }


    /**
     * Example: {3, 7} gives a cat element with arrayType xsd:int[2] holding two xsd:int elements,
     * 3 and 7; null gives xsd:int[0] with no children.
     */
    private String buildCategoryXml(int[] selectedPOI){

        // The count in arrayType and the number of child elements both come from the same array,
        // so they always agree.
        String categoryXmlBegin = "<cat     soapenc:arrayType='xsd:int[";
        String categoryXmlMiddle = "]'>";

        String menuValue = "<xsd:int      xsi:type='xsd:int'>";
        String menuValueEnd = "</xsd:int>";

        String categoryXmlEnd = "</cat>";

        if (selectedPOI == null) {
            return categoryXmlBegin + 0 + categoryXmlMiddle + categoryXmlEnd;
        }
        else{
            String catString = "";
            for (int i = 0; i < selectedPOI.length; i++) {
                // Each category id becomes one xsd:int element, in array order.
                catString = catString.concat(menuValue + selectedPOI[i] + menuValueEnd);
            }
            return categoryXmlBegin + selectedPOI.length + categoryXmlMiddle + catString + categoryXmlEnd;
        }
    }


    // sostituisce i caratteri speciali XML nel testo inserito dall'utente
    private String escapeXml(String text) {
        // Street and city are user text placed inside XML elements. Each of the five XML special
        // characters becomes its entity, so "A&B <1>" becomes "A&amp;B &lt;1&gt;", and every other
        // character passes through unchanged.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&') {
                sb.append("&amp;");
            } else if (ch == '<') {
                sb.append("&lt;");
            } else if (ch == '>') {
                sb.append("&gt;");
            } else if (ch == '\'') {
                sb.append("&apos;");
            } else if (ch == '"') {
                sb.append("&quot;");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }


    /**
     * Sends the request body that was buffered in outputStream. Content-Length is set to its size
     * before the connection's stream is opened, which ends the connection's setup.
     */
    private void sendBufferedBody() throws IOException {
        // The cast holds only when outputStream still contains the buffer a request method put
        // there, so this runs once per request, after the body is complete.
        byte[] body = ((ByteArrayOutputStream) outputStream).toByteArray();
        connection.setRequestProperty("Content-Length", Integer.toString(body.length));
        // From here on, outputStream refers to the connection's own stream, and the caller's
        // finally block closes that stream.
        outputStream = connection.openOutputStream();
        outputStream.write(body);
    }


    //////////////////////////////////////////////////////////////////////
    // Metodo di richiesta ricerca punti di interesse
    //////////////////////////////////////////////////////////////////////

    private void requestPoiShapes(String latitude, String longitude, int[] selectedPOI)
            throws java.io.IOException {

        // The category element is prepared before the connection opens; it is written into the
        // body between height and rangePoi.
        String categoryXml = buildCategoryXml(selectedPOI);

            try {
                try {
                    // Opened READ_WRITE because a request body has to be written before the reply
                    // is read.
                    connection = (HttpConnection) Connector.open("http://mapservice.example/tuttocitta/LocationServiceWs/LocationService", Connector.READ_WRITE);
                } catch (Exception ex) {
                    throw new IOException(ex.toString());
                }
                // All headers have to be set here, while the connection is still in setup;
                // sendBufferedBody ends that state when it opens the output stream.
                connection.setRequestProperty("SOAPAction", "getMapPoiMidp20");
                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setRequestProperty("User-Agent", "kSOAP/1.0");
                connection.setRequestMethod(HttpConnection.POST);



                String s;

                // scrivo la request nel body
                String b = "<env:Envelope  xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soapenc='http://schemas.xmlsoap.org/soap/encoding/' xmlns:env='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>";
                // The order of elements in the request body is fixed by the order of the writes
                // below. They go to a buffer first, so that Content-Length can give the body's size
                // (sendBufferedBody).
                outputStream = new ByteArrayOutputStream();
                // getBytes uses the platform's default encoding for every part of the body.
                outputStream.write(b.getBytes());

                b = "<env:Header></env:Header>";
                outputStream.write(b.getBytes());

                b = "<env:Body>";
                outputStream.write(b.getBytes());

                b = "<m:getMapPoiShape20\txmlns:m='http://ns.mapservice.example'   env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>";
                outputStream.write(b.getBytes());

                b = "<lat     xsi:type='xsd:int'>";
                outputStream.write(b.getBytes());
                // latitude and longitude go in unescaped, exactly as passed to startPoiSearch.
                outputStream.write(latitude.getBytes());
                b = "</lat>";
                outputStream.write(b.getBytes());

                b = "<lon     xsi:type='xsd:int'>";
                outputStream.write(b.getBytes());
                outputStream.write(longitude.getBytes());
                b = "</lon>";
                outputStream.write(b.getBytes());

                b = "<range     xsi:type='xsd:float'>";
                outputStream.write(b.getBytes());
                // Double.toString(0.5) yields "0.5", so the range element holds 0.5; rangePoi
                // below gets the same value.
                s = Double.toString(0.5);
                outputStream.write(s.getBytes());

                b = "</range>";
                outputStream.write(b.getBytes());

                b = "<width     xsi:type='xsd:int'>";
                outputStream.write(b.getBytes());
                // width and height are both sent as 256.
                outputStream.write(Integer.toString(256).getBytes());
                b = "</width>";
                outputStream.write(b.getBytes());

                b = "<height     xsi:type='xsd:int'>";
                outputStream.write(b.getBytes());
                outputStream.write(Integer.toString(256).getBytes());
                b = "</height>";
                outputStream.write(b.getBytes());


                outputStream.write(categoryXml.getBytes());

                b = "<rangePoi     xsi:type='xsd:float'>";
                outputStream.write(b.getBytes());
                s = Double.toString(0.5);
                outputStream.write(s.getBytes());

                b = "</rangePoi>";
                outputStream.write(b.getBytes());


                b = "<numMax     xsi:type='xsd:int'>";
                outputStream.write(b.getBytes());
                // numMax is sent as 10.
                outputStream.write(Integer.toString(10).getBytes());
                b = "</numMax>";
                outputStream.write(b.getBytes());


                b = "<callerId xsi:type='xsd:string'>";
                outputStream.write(b.getBytes());
                // callerId is a fixed string, sent unchanged with every request of this kind.
                outputStream.write("0-nokia3220-03.30.1.02".getBytes());
                b = "</callerId>";
                outputStream.write(b.getBytes());


                b = "<sWidth     xsi:type='xsd:int'>";
                outputStream.write(b.getBytes());
                // sWidth and sHeight are 128 each, half the 256 sent for width and height.
                outputStream.write(Integer.toString(128).getBytes());
                b = "</sWidth>";
                outputStream.write(b.getBytes());


                b = "<sHeight     xsi:type='xsd:int'>";
                outputStream.write(b.getBytes());
                outputStream.write(Integer.toString(128).getBytes());
                b = "</sHeight>";
                outputStream.write(b.getBytes());


                b = "<imgType     xsi:type='xsd:string'>";
                outputStream.write(b.getBytes());

                b = "png";
                outputStream.write(b.getBytes());

                b = "</imgType>";
                outputStream.write(b.getBytes());


                b = "</m:getMapPoiShape20>";
                outputStream.write(b.getBytes());


                b = "</env:Body>";
                outputStream.write(b.getBytes());
                b = "</env:Envelope>";
                outputStream.write(b.getBytes());

                // Nothing reaches the server before this call, and afterward the request headers
                // can no longer be changed.
                sendBufferedBody();

                // getResponseCode completes the request and reads the status line.
                responseCode = connection.getResponseCode();
                if (responseCode == HttpConnection.HTTP_OK) {
                    inputStream = connection.openDataInputStream();

                    // Same length handling as in downloadTile: a known length is read in one call,
                    // and -1 or 0 means reading until end of stream.
                    int len = (int) connection.getLength();

                    if (len > 0) {
                        byte[] responseBytes = new byte[len];
                        inputStream.readFully(responseBytes);
                        // handleMapData gets the raw reply bytes; this class does not parse this
                        // reply.
                        midlet.handleMapData(responseBytes);
                    } else {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        int ch;
                        while ((ch = inputStream.read()) != -1) {
                            bos.write(ch);
                        }
                        byte[] responseBytes = bos.toByteArray();

                        midlet.handleMapData(responseBytes);

                    }

                } else {
                    throw new IOException("HTTP response code: " + responseCode);
                }

            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
    }







    //////////////////////////////////////////////////////////////////////
    // Metodo di richiesta ricerca indirizzo
    //////////////////////////////////////////////////////////////////////

    private void requestAddress(String street, String city)
            throws java.io.IOException {


        try {
            try {
                // The same service address as the point-of-interest request; only SOAPAction and
                // the body differ.
                connection = (HttpConnection) Connector.open("http://mapservice.example/tuttocitta/LocationServiceWs/LocationService", Connector.READ_WRITE);
            } catch (Exception ex) {
                throw new IOException(ex.toString());
            }
            connection.setRequestProperty("SOAPAction", "getAddress");
            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("User-Agent", "kSOAP/1.0");
            // POST is set before sendBufferedBody opens the output stream, while the connection
            // still accepts setup calls.
            connection.setRequestMethod(HttpConnection.POST);


            // scrivo la request nel body
            String b = "<env:Envelope  xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soapenc='http://schemas.xmlsoap.org/soap/encoding/' xmlns:env='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>";
            // Buffered, as in requestPoiShapes, for sendBufferedBody.
            outputStream = new ByteArrayOutputStream();
            outputStream.write(b.getBytes());

            b = "<env:Header></env:Header>";
            outputStream.write(b.getBytes());

            b = "<env:Body>";
            outputStream.write(b.getBytes());

            b = "<m:getAddress xmlns:m='http://ns.mapservice.example'   env:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>";
            outputStream.write(b.getBytes());

            b = "<street xsi:type='xsd:string'>";
            outputStream.write(b.getBytes());
            // Escaped because street is free text typed by the user.
            outputStream.write(escapeXml(street).getBytes());
            b = "</street>";
            outputStream.write(b.getBytes());

            b = "<city xsi:type='xsd:string'>";
            outputStream.write(b.getBytes());
            outputStream.write(escapeXml(city).getBytes());
            b = "</city>";
            outputStream.write(b.getBytes());

            // The cap element is sent empty.
            b = "<cap xsi:type='xsd:string'>";
            outputStream.write(b.getBytes());
            b = "</cap>";
            outputStream.write(b.getBytes());

            b = "<country xsi:type='xsd:int'>";
            outputStream.write(b.getBytes());
            // country is sent as 1.
            outputStream.write(Integer.toString(1).getBytes());
            b = "</country>";
            outputStream.write(b.getBytes());

            b = "<numMax xsi:type='xsd:int'>";
            outputStream.write(b.getBytes());
            // numMax is 10, the same number of records parseAddresses takes field values for.
            outputStream.write(Integer.toString(10).getBytes());
            b = "</numMax>";
            outputStream.write(b.getBytes());


            b = "<callerId xsi:type='xsd:string'>";
            outputStream.write(b.getBytes());
            // A fixed callerId, different from the one sent with the point-of-interest request.
            outputStream.write("0-nokia6230-03.17.1".getBytes());

            b = "</callerId>";
            outputStream.write(b.getBytes());


            b = "</m:getAddress>";
            outputStream.write(b.getBytes());


            b = "</env:Body>";
            outputStream.write(b.getBytes());

            b = "</env:Envelope>";
            outputStream.write(b.getBytes());

            // Sends the buffered envelope with its Content-Length.
            sendBufferedBody();

            responseCode = connection.getResponseCode();

            if (responseCode == HttpConnection.HTTP_OK) {
                inputStream = connection.openDataInputStream();

                int len = (int) connection.getLength();

                if (len > 0) {
                    byte[] responseBytes = new byte[len];
                    inputStream.readFully(responseBytes);
                    // parseAddresses can return null, and showSearchResult receives that value as
                    // it is.
                    midlet.showSearchResult(parseAddresses(responseBytes));
                } else {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = inputStream.read()) != -1) {
                        bos.write(ch);
                    }
                    byte[] responseBytes = bos.toByteArray();

                    midlet.showSearchResult(parseAddresses(responseBytes));

                }

            } else {
                throw new IOException("HTTP response code: " + responseCode);

            }

        } finally {
            // Cleanup matches the other request methods: the streams are closed first, then the
            // connection.
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }



    }


}
