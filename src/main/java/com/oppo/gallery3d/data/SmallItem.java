/*
 * Plain holder pairing a media Path with its time in milliseconds and a latitude/longitude.
 */
package com.oppo.gallery3d.data;

class SmallItem {
    Path path;
    long dateInMs;
    double lat;
    double lng;
}
