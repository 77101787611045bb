// Stand-in for the OTA library of the tag's chip, which no registry serves: reads a CS key database, {@code
// <build id="N"><cskey name="" id="" offset="" length=""/>...</build>}.
package com.csr.uenergy.ota.model;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CsKeyXmlParser {

    /**
     * A newer database placed on external storage; raw/cskey_db ships with the app.
     */
    public static final String CSKEY_XML_FILE = Environment.getExternalStorageDirectory() + "/cskey_db.xml";

    /**
     * The keys of the build whose id is buildId.
     */
    public List<CskeyItem> parse(InputStream in, int buildId) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ArrayList<CskeyItem> keys = new ArrayList<>();
        boolean inBuild = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("build".equals(parser.getName())) {
                inBuild = number(parser, "id") == buildId;
            } else if (inBuild && "cskey".equals(parser.getName())) {
                keys.add(new CskeyItem(parser.getAttributeValue(null, "name"), number(parser, "id"),
                        number(parser, "offset"), number(parser, "length")));
            }
        }
        return keys;
    }

    private static int number(XmlPullParser parser, String name) {
        return Integer.parseInt(parser.getAttributeValue(null, name));
    }
}
