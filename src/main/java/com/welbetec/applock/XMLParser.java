/*
 * Builds a TypeParser extension-to-MIME map from an XML resource by pulling events until
 * END_DOCUMENT. Each "type" start tag adds its extension and mimetype attributes, except five
 * extensions that are skipped; "MimeTypes" tags are matched but do nothing. Each call starts a new
 * TypeParser in mTypes.
 */
package com.welbetec.applock;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {
	public static final String TAG_MIMETYPES = "MimeTypes";
	public static final String TAG_TYPE = "type";
	public static final String ATTR_EXTENSION = "extension";
	public static final String ATTR_MIMETYPE = "mimetype";
	
    private XmlPullParser mXpp;
    private TypeParser mTypes;
    
	public TypeParser fromXmlResource(XmlResourceParser in) throws XmlPullParserException {
        mXpp = in;
        mTypes = new TypeParser();
        
        for (int eventType = mXpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; ) {
            // getName can be null for text events, but tagName is dereferenced only in the start
            // and end tag branches.
            String tagName = mXpp.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if (tagName.equals(TAG_MIMETYPES) ) {                      	                                                                	                    
                } else if (tagName.equals(TAG_TYPE)) {
                	// Every "type" tag needs an extension attribute: a missing one yields null and
                	// the equals call below throws.
                	String extension = mXpp.getAttributeValue(null, ATTR_EXTENSION);
                    String mimetype = mXpp.getAttributeValue(null, ATTR_MIMETYPE);
                    // 不登记这些扩展名
                    if (extension.equals(".wma") || extension.equals(".wmv") || extension.equals(".asf") || extension.equals(".avi") || extension.equals(".flv")) {
                    	
                    } else {
                    	// A repeated extension overwrites the earlier MIME type.
                    	mTypes.putMimeType(extension, mimetype);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (tagName.equals(TAG_MIMETYPES) ) {
                	
                }
            }
            try {
				// On IOException the trace is printed and eventType keeps its old value, so the
				// loop body runs again for that event before calling next() again.
				eventType = mXpp.next();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return mTypes;
    }
}
