/*
 * Builds a FreeTemplate from an XML resource. The resource holds a Frame element with the frame
 * size and Photo elements, each giving a photo's box size, centre, angle and weight. All parsing
 * happens in the constructor, so getTemplate returns a finished template. A parse or I/O error is
 * printed and parsing stops, leaving whatever was read so far. The parser is closed in every case.
 */
package com.oppo.jigsaw.togetherfree;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.oppo.jigsaw.util.Debugger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TemplateResolver {
    private static final String TAG = "TemplateResolver";

    private static final String TAG_Frame = "Frame";
    private static final String TAG_PHOTO = "Photo";

    private static final String TAG_FRAME_WIDTH = "width";
    private static final String TAG_FRAME_HEIGHT = "height";

    private static final String TAG_PHOTO_WIDTH = "width";
    private static final String TAG_PHOTO_HEIGHT = "height";
    private static final String TAG_PHOTO_CENTERX = "centerX";
    private static final String TAG_PHOTO_CENTERY = "centerY";
    private static final String TAG_PHOTO_DEGREE = "degree";
    private static final String TAG_PHOTO_WEIGHT = "weight";

    private final Context mContext;
    private final int mXmlId;

    private final FreeTemplate mTemplate;
    
    public TemplateResolver(Context context, int xmlId) {
        mContext = context;
        mXmlId = xmlId;
        mTemplate = new FreeTemplate();
        // Parsing must finish before the template is logged and handed out.
        loadXml();

        Debugger.d(TAG, "TemplateResolver: " + mTemplate);
    }
    
    public FreeTemplate getTemplate() {
        return mTemplate;
    }
    
    private void loadXml() {
        Resources res = mContext.getResources();
        XmlResourceParser xrp = res.getXml(mXmlId);
        
        try {
            int eventType = xrp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagname = xrp.getName();
                        // Tag names are matched case-insensitively. Any other element is ignored,
                        // and a repeated Frame element overwrites the earlier size.
                        if (TAG_Frame.equalsIgnoreCase(tagname)) {
                            mTemplate.frameWidth =
                                xrp.getAttributeIntValue(null, TAG_FRAME_WIDTH,
                                    100);
                            mTemplate.frameHeight =
                                xrp.getAttributeIntValue(null, TAG_FRAME_HEIGHT,
                                    100);
                        } else if (TAG_PHOTO.equalsIgnoreCase(tagname)) {
                            // Photo is an inner class of FreeTemplate, so each instance is created
                            // through the template it belongs to.
                            FreeTemplate.Photo photo = mTemplate.new Photo();

                            photo.width = xrp.getAttributeIntValue(null,
                                TAG_PHOTO_WIDTH, 100);
                            photo.height = xrp.getAttributeIntValue(null,
                                TAG_PHOTO_HEIGHT, 100);
                            photo.centerX = xrp.getAttributeIntValue(null,
                                TAG_PHOTO_CENTERX, 100);
                            photo.centerY = xrp.getAttributeIntValue(null,
                                TAG_PHOTO_CENTERY, 100);
                            photo.degree = xrp.getAttributeIntValue(null,
                                TAG_PHOTO_DEGREE, 0);
                            photo.weight = xrp.getAttributeIntValue(null, TAG_PHOTO_WEIGHT, 0);
                            
                            mTemplate.addPhoto(photo);
                        }
                        break;
                    default:
                        break;
                }
                // The loop advances with next() until END_DOCUMENT, so attributes are read only
                // from START_TAG events.
                eventType = xrp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xrp.close();
        }        
    }
}
