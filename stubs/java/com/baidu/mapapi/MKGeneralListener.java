// Stand-in for the Baidu map SDK's com.baidu.mapapi.MKGeneralListener: the engine's state callbacks.
package com.baidu.mapapi;

public interface MKGeneralListener {
    void onGetNetworkState(int iError);

    void onGetPermissionState(int iError);
}
