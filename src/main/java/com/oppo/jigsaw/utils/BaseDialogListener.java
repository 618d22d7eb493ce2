/*
 * Base callback whose onCancel does nothing unless a subclass overrides it.
 */
package com.oppo.jigsaw.utils;

/*
 * 事件回调
 */

public abstract class BaseDialogListener {
    public void onCancel(){};

}
