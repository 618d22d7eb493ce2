/*
 * Names the modules a recognition result can belong to. NULL is an ordinary constant, separate
 * from a null reference, and constants cross a Parcel by name.
 */
package com.oppo.speechassist.engine.info;

/**
 * 语音识别返回的模块名称的枚举。
 */
public enum ModuleType {
    NULL,
    APP, 
    AREA_CODE,
    CATE, CONTACTS, CUSTOMER_SERVICE, BLOG, DIALOG,
    FILM,
    FLIGHT,
    HELP,
    INTEREST_RATE,
    KNOWLEDGE_MAPPING,
    LBS, 
    LOTTERY,
    MAP, MUSIC,
    NEWS,
    OIL,
    OTHER,
    PHOTO, PRECIOUS_METAL,
    SCHEDULE, SMS, STOCK, SEARCH, SETTINGS,
    RESTAURANT,
    TRAFFIC_RESTRICTIONS,
    TELEPHONE, TRAIN, TRANSLATION, TV,
    VIDEO,
    WAKE, WEATHER, WEBSITE, WIKI
}
