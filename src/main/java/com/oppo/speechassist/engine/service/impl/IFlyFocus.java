/*
 * Wraps a single focus string and sorts it into a ModuleType by testing it against a fixed list of
 * names in order, returning the first match. Most checks use case-insensitive equality, but a few
 * also accept substrings and the last accepts a suffix. When a string fits several checks, the
 * order of the tests decides the result.
 */
package com.oppo.speechassist.engine.service.impl;

import com.oppo.speechassist.engine.info.Focus;
import com.oppo.speechassist.engine.info.ModuleType;

public class IFlyFocus implements Focus {
    public static final String APP = "app";
    public static final String APPS = "apps";
    public static final String CALL = "call";
    public static final String CONTACT = "contact";
    public static final String CONTACTS = "contacts";
    public static final String DIALOG = "dialog";
    public static final String DICTIONARY = "wfst";
    public static final String FILM = "film";
    public static final String FLIGHT = "flight";
    public static final String LBS = "lbs";
    public static final String MAP = "map";
    public static final String MUSIC = "music";
    public static final String NEWS = "news";
    public static final String OTHER = "other";
    public static final String RESTAURANT = "restaurant";
    public static final String SCHEDULE = "schedule";
    public static final String SMS = "message";
    public static final String SMS1 = "sms";
    public static final String STOCK = "stock";
    public static final String TELEPHONE = "telephone";
    public static final String TRAIN = "train";
    public static final String TRANSLATION = "translation";
    public static final String WAKE = "wake";
    public static final String WEATHER = "weather";
    public static final String WEBSITE = "website";
    private String focus;

    public void setFocus(String focus) {
        this.focus = focus;
    }

    /**
     * The type argument is ignored; every call returns the raw focus, which may be null.
     */
    public String get(int type) {
        return this.focus;
    }

    public ModuleType toType() {
        // This guard is needed because the later contains and regionMatches calls would throw on
        // null.
        if (this.focus == null) {
            return ModuleType.NULL;
        }
        // contains is case-sensitive while equalsIgnoreCase is not, so "myapps" maps to APP but
        // "MYAPPS" does not match here.
        if ("app".equalsIgnoreCase(this.focus) || this.focus.contains("apps")) {
            return ModuleType.APP;
        }
        // Substring tests make the order matter: "smscall" contains "call" and returns TELEPHONE
        // here, before the SMS test is reached.
        if (TELEPHONE.equalsIgnoreCase(this.focus) || this.focus.contains(CALL)) {
            return ModuleType.TELEPHONE;
        }
        if ("message".equalsIgnoreCase(this.focus) || this.focus.contains("sms")) {
            return ModuleType.SMS;
        }
        if (CONTACTS.equalsIgnoreCase(this.focus) || this.focus.contains(CONTACT)) {
            return ModuleType.CONTACTS;
        }
        if (SCHEDULE.equalsIgnoreCase(this.focus)) {
            return ModuleType.SCHEDULE;
        }
        if (WEBSITE.equalsIgnoreCase(this.focus)) {
            return ModuleType.WEBSITE;
        }
        if (MAP.equalsIgnoreCase(this.focus)) {
            return ModuleType.MAP;
        }
        if (STOCK.equalsIgnoreCase(this.focus)) {
            return ModuleType.STOCK;
        }
        if (WEATHER.equalsIgnoreCase(this.focus)) {
            return ModuleType.WEATHER;
        }
        if (LBS.equalsIgnoreCase(this.focus)) {
            return ModuleType.LBS;
        }
        if (FILM.equalsIgnoreCase(this.focus)) {
            return ModuleType.FILM;
        }
        if (DIALOG.equalsIgnoreCase(this.focus)) {
            return ModuleType.DIALOG;
        }
        if (OTHER.equalsIgnoreCase(this.focus)) {
            return ModuleType.OTHER;
        }
        if (MUSIC.equalsIgnoreCase(this.focus)) {
            return ModuleType.MUSIC;
        }
        if (RESTAURANT.equalsIgnoreCase(this.focus)) {
            return ModuleType.RESTAURANT;
        }
        if (TRANSLATION.equalsIgnoreCase(this.focus)) {
            return ModuleType.TRANSLATION;
        }
        if (FLIGHT.equalsIgnoreCase(this.focus)) {
            return ModuleType.FLIGHT;
        }
        if (TRAIN.equalsIgnoreCase(this.focus)) {
            return ModuleType.TRAIN;
        }
        if (NEWS.equalsIgnoreCase(this.focus)) {
            return ModuleType.NEWS;
        }
        // "wfst" is reported as OTHER rather than as a type of its own.
        if ("wfst".equalsIgnoreCase(this.focus)) {
            return ModuleType.OTHER;
        }
        // Suffix test: the offset is the length minus 4, so "voicewake" is compared from index 5
        // and maps to WAKE. For strings shorter than 4 the offset is negative and regionMatches
        // returns false.
        if (this.focus.regionMatches(true, this.focus.length() - WAKE.length(), WAKE, 0, WAKE.length())) {
            return ModuleType.WAKE;
        }
        // Any string not matched above yields NULL, the same value as a null focus.
        return ModuleType.NULL;
    }
}
