// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.MKAddrInfo: the result of a (reverse) geocoding search.
package com.baidu.mapapi.search;

public class MKAddrInfo {
    public static final int MK_REVERSEGEOCODE = 1;

    public int type;
    public MKGeocoderAddressComponent addressComponents;
}
