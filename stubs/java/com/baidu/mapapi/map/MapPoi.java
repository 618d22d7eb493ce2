// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapPoi: a place of interest printed on the map's
// tiles. The stand-in map draws no tiles, so it has none to click.
package com.baidu.mapapi.map;

public class MapPoi {
}
