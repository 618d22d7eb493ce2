// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.MKDrivingRouteResult: a search result type that no search here produces.
package com.baidu.mapapi.search;

public class MKDrivingRouteResult {
}
