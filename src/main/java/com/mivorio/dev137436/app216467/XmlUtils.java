/*
 * Helpers that read the current element of an XmlPullParser: one attribute value, or its text
 * content.
 */
package com.mivorio.dev137436.app216467;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtils {
    // Case-insensitive attribute lookup; "" when the attribute is missing.
    public static String findAttribute(XmlPullParser xpp, String name) {
        // An empty name never matches any attribute, so it falls through to "".
        if (!"".equals(name)) {
            int i = xpp.getAttributeCount();

            for(int j = 0; j < i; ++j) {
                if (name.equalsIgnoreCase(xpp.getAttributeName(j))) {

                    return xpp.getAttributeValue(j);
                }
            }
        }
        return "";
    }

    /**
     * Reads the element text with nextText. If the parser is not then on an end tag, nextTag moves
     * it on, and the caller gets the text either way.
     */
    public static String readText( XmlPullParser xpp ) throws IOException, XmlPullParserException {
        String result = xpp.nextText();
        // Otherwise move on to the next tag
        if (xpp.getEventType() == XmlPullParser.END_TAG) {
            return result;
        }
        xpp.nextTag();
        return result;
    }
}
