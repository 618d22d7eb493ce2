/*
 * Formats a geocoder address as province, city, district, street and street number, each followed
 * by a comma, or returns null for a null address.
 */
package com.oppo.gallery3d.map;

import com.baidu.mapapi.search.MKGeocoderAddressComponent;

public class Util {
    public static String logAddress(MKGeocoderAddressComponent address) {
        if (address == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(address.province);
        buffer.append(',');
        buffer.append(address.city);
        buffer.append(',');
        buffer.append(address.district);
        buffer.append(',');
        buffer.append(address.street);
        buffer.append(',');
        buffer.append(address.streetNumber);
        buffer.append(',');
        return buffer.toString();
    }
}
