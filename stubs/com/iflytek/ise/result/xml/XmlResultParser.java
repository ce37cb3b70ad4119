// Small replacement of the iFlytek ISE demo's XmlResultParser: reads the total_score of the first element that
// has one from an ISE result XML; null when the XML has none or cannot be read.
package com.iflytek.ise.result.xml;

import android.util.Xml;

import com.iflytek.ise.result.Result;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class XmlResultParser {
    public Result parse(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String score = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "total_score") : null;
                if (score != null) {
                    Result result = new Result();
                    result.total_score = Float.parseFloat(score);
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
