package com.oppo.jigsaw.togetherfree;

import java.util.ArrayList;

/** Free collage template **/
public class FreeTemplate 
{
    public int frameWidth;  /// Template width, the same as the collage
    public int frameHeight;  /// Template height, the same as the collage
    public ArrayList<Photo> mPhotos = new ArrayList<Photo>();

    public class Photo {  /// Size and position of one photo in the template
        public int weight;  /// Weight of the photo
        public int width;   /// Picture width
        public int height;  /// Picture height
        public int centerX; /// Picture center x coordinate
        public int centerY; /// Picture center y coordinate
        public int degree;  /// Rotation angle
    }

    public void addPhoto(final Photo p) {
        mPhotos.add(p);
    }

    @Override
    public String toString()
    {
        final StringBuffer debugMsg = new StringBuffer();
        debugMsg.append(String.format("\nframe:width,height=%d,%d", frameWidth, frameHeight));
        
        for (final Photo photo : mPhotos) {
            debugMsg.append(String.format("\nPhoto:width,height,centerX,centerY,degree=%d,%d,%d,%d,%d", photo.width,photo.height,photo.centerX,photo.centerY,photo.degree));
        }
        
        return debugMsg.toString();
    }
}
