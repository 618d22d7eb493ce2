/*
 * Static logging helpers that write to android.util.Log only while DEBUG_OPEN is set. It starts
 * false and nothing here changes it, so every call returns without output. The i, e and d methods
 * store their level in the shared static LOGTYPE and then call log, which reads it back, so a
 * call's level holds only if no other call changes LOGTYPE in between. Messages are prefixed with
 * a simple class name taken from the call stack, and the collection and map overloads flatten
 * their contents into one line.
 */
package com.oppo.jigsaw.utils;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LogUtility {
	// level used by the next call to log()
	private static int LOGTYPE = -1;
	/**
	 * Level codes compared against LOGTYPE. A LOGTYPE of -1 matches none of them, so log prints
	 * nothing until i, e or d has set it.
	 */
	private static int LOGTYPE_I = 0;
	private static int LOGTYPE_E = 1;
	private static int LOGTYPE_D = 2;
	private static boolean DEBUG_OPEN = false;
	public static String Tag = "com.oppo.jigsaw";

	// filter hook for the calling frame; currently lets everything through
	public static boolean getDecideResult(StackTraceElement ele) {
		return true;
	}

	/**
	 * print log , for different level.
	 * */
	private static void log(String tag, Object info) {
		if (DEBUG_OPEN) {
			// stack[0] is log itself and stack[1] is i, e or d, so stack[2] is the frame that
			// called the public method. If that class cannot be loaded, className stays empty and
			// the line starts with "::".
			StackTraceElement[] stack = (new Throwable()).getStackTrace();
			StackTraceElement ele = null;
			String className = "";
			if (stack.length > 2) {
				ele = stack[2];
				try {
					className = Class.forName(ele.getClassName())
							.getSimpleName();
				} catch (ClassNotFoundException e) {
				}
			}
			if (getDecideResult(ele)) {
				// At most one branch matches because the three codes differ.
				if (LOGTYPE == LOGTYPE_I) {
					Log.i(tag, className + "::" + info);
				}
				if (LOGTYPE == LOGTYPE_E) {
					Log.e(tag, className + "::" + info);
				}
				if (LOGTYPE == LOGTYPE_D) {
					Log.d(tag, className + "::" + info);
				}
			}
		}
	}

	/**
	 * print i log
	 * */
	public static void i(String tag, Object info) {
		LogUtility.LOGTYPE = LOGTYPE_I;
		log(tag, info);
	}

	/**
	 * print e log
	 * */
	public static void e(String tag, Object info) {
		LogUtility.LOGTYPE = LOGTYPE_E;
		log(tag, info);
	}

	/**
	 * print d log
	 * */
	public static void d(String tag, Object info) {
		LogUtility.LOGTYPE = LOGTYPE_D;
		log(tag, info);
	}

	/**
	 * Builds "SimpleName::startMsg", or "SimpleName::" when startMsg is null. An empty name is
	 * used when the class lookup fails or getElement returns null.
	 */
	private static StringBuffer getMsg(String startMsg) {
		String className = "";
		try {
			className = Class.forName(getElement().getClassName())
					.getSimpleName();
		} catch (ClassNotFoundException e) {
		} catch (NullPointerException e) {
		}
		if (startMsg == null) {
			return new StringBuffer(className + "::");
		}
		return new StringBuffer(className + "::" + startMsg);
	}

	/**
	 * Returns the frame two levels above getElement itself, or null when the stack is shallower
	 * than that.
	 */
	private static StackTraceElement getElement() {
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		StackTraceElement ele = null;
		if (stack.length > 2) {
			ele = stack[2];
		}
		return ele;
	}

	public static void i(String tag, String startMsg, Collection info) {
		if (DEBUG_OPEN) {
			final StringBuffer msg = getMsg(startMsg);
			// Each element is written with toString followed by ";", so a list of 1 and 2 adds
			// "1;2;". A null element or a null collection throws here.
			Iterator itr = info.iterator();
			while (itr.hasNext()) {
				msg.append(itr.next().toString());
				msg.append(";");
			}
			if (getDecideResult(getElement())) {
				Log.i(tag, msg.toString());
			}
		}
	}

	public static void i(String tag, String startMsg, HashMap info) {
		if (DEBUG_OPEN) {
			final StringBuffer msg = getMsg(startMsg);
			Set keySet = info.keySet();
			Iterator itr = keySet.iterator();
			// Writes "key=value;" for each entry in the map's iteration order. A null key or value
			// throws at toString.
			while (itr.hasNext()) {
				Object key = itr.next();
				Object value = info.get(key);
				msg.append(key.toString());
				msg.append("=");
				msg.append(value.toString());
				msg.append(";");
			}
			if (getDecideResult(getElement())) {
				Log.i(tag, msg.toString());
			}
		}
	}
}
