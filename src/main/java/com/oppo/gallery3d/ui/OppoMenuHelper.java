/*
 * Maps a bitmask of supported operations onto the enabled and visible state of items in an option
 * menu bar. Callers build an int from the single-bit SUPPORT_ constants and pass it to
 * updateMediaObjectMenu or updateMenuOperation. Each of these walks every item, looks up its id in
 * a switch (getEnabled or getVisible) to test the matching bit, sets the item's enabled state, and
 * then invalidates the bar so it redraws. The two switches differ in which ids they know and in
 * their default for unknown ids: getEnabled returns true and getVisible returns false.
 * setMenuItemVisibility and setMenuItemEnabled change one item by id and do nothing if the bar has
 * no such item.
 */
package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.util.List;

public class OppoMenuHelper {
    
    /**
     * Each constant below is a distinct power of two, so several can be OR-ed into one flags int;
     * for example SUPPORT_SHARE | SUPPORT_DELETE is 12, and 12 & SUPPORT_DELETE gives 8, which is
     * nonzero.
     */
    public static final int SUPPORT_CAMERA = 1;
    public static final int SUPPORT_CLOUD_GALLERY = 2;
    public static final int SUPPORT_SHARE = 4;
    public static final int SUPPORT_DELETE = 8;
    public static final int SUPPORT_UP_LOAD = 16;
    public static final int SUPPORT_DOWN_LOAD = 32;
    public static final int SUPPORT_SLID = 64;
    public static final int SUPPORT_CANCEL = 256;
    public static final int SUPPORT_OK = 128;
    public static final int SUPPORT_ADD = 512;
    public static final int SUPPORT_REMOVE = 2048;
    public static final int SUPPORT_SELECT = 1024;
    public static final int SUPPORT_GROUP_BY = 4096;
    public static final int SUPPORT_CLOUD_SETTINGS = 8192;
    public static final int SUPPORT_TRANSFER_MANAGER = 16384;
    public static final int SUPPORT_SHOW_HIDE_FOLDER = 32768;
    public static final int SUPPORT_SWITCH_2_TIMER = 65536;
    public static final int SUPPORT_SWITCH_2_GALLERY = 131072;
    public static final int SUPPORT_CHOOSE_UPLOAD = 262144;
    public static final int SUPPORT_JIGSAW = 1048576;
    public static final int SUPPORT_CREATE_CLOUD_ALBUM = 524288;
    public static final int SUPPORT_HIDE_CLOUD_ALBUM = 2097152;
    /**
     * 1<<24 is 16777216, one bit above every named flag listed before it.
     */
    public static final int SUPPORT_SMARTCUT = 1<<24;
    
    /**
     * -1 has all 32 bits set in two's complement, so every mask test in both switches passes.
     */
    public static final int SUPPORT_ALL = -1;
    
    /**
     * Runs getEnabled over every item first; then, when cloud is supported, it overwrites the
     * upload and download items. getEnabled has no case for those ids and returns true for them,
     * so these later calls are what decide them. Without cloud support they are hidden instead.
     * menu must be non-null and return a non-null item list, because unlike updateMenuOperation
     * this method does not check.
     */
    public static void updateMediaObjectMenu(OppoOptionMenuBar menu ,int flags){
        List<OppoMenuItem> menuitems = menu.getMenuItems();

        for(OppoMenuItem menuitem: menuitems){
            int id = menuitem.getItemId();
            menuitem.setEnabled(getEnabled(id, flags));
        }

		//for cloud upload and download
		if (GalleryUtils.isSupportClound() ) {
			// Upload follows the SUPPORT_TRANSFER_MANAGER bit of flags and download follows the
			// SUPPORT_CLOUD_SETTINGS bit.
			boolean upLoadEnable = (flags&SUPPORT_TRANSFER_MANAGER) != 0 ;
			boolean downLoadEnable = (flags&SUPPORT_CLOUD_SETTINGS) != 0;

			setMenuItemEnabled(menu, R.id.action_upload, upLoadEnable);
			setMenuItemEnabled(menu, R.id.action_download, downLoadEnable);
		} else {
			setMenuItemVisibility(menu, R.id.action_upload, false);
			setMenuItemVisibility(menu, R.id.action_download, false);
		}
        
        // Invalidate after all item changes so the bar redraws once with the final state.
        menu.invalidateOptionMenuBar();
    }

    /**
     * Returns whether an item is enabled for flags. Ids with an empty case, and ids not listed at
     * all, stay true, so only a listed mask can disable an item. Example: flags 0 disables share
     * and delete but leaves camera and select enabled.
     */
    private static boolean getEnabled(int id, int flags) {
        boolean rs = true;
        switch(id){
        case R.id.action_camera:
            break;
        case R.id.action_tag_photo:
            rs = (flags&0x400000) != 0;
            break;
        case R.id.action_photo_jigsaw:
            rs = (flags&SUPPORT_JIGSAW) != 0;
            break;
        case R.id.action_slideshow:
            rs = (flags&SUPPORT_SWITCH_2_GALLERY) != 0;
            break;
        case R.id.action_delete:
            rs = (flags&0x1) != 0 ;
            break;
        case R.id.action_share:
            rs = (flags&SUPPORT_SHARE) != 0 ;
            break;
        case R.id.action_add:
            break;
        case R.id.action_setas:
            rs = (flags&SUPPORT_DOWN_LOAD) != 0;
            break;
        case R.id.action_select:
            break;
        case R.id.action_group_by:
            break;
        case R.id.action_delete_tag:
            rs = (flags&0x1) != 0;
            break;
        case R.id.action_show_hide_folder:
            break;
        case R.id.action_confirm:
            break;
        case R.id.action_cancel:
            break;
        case R.id.action_confirm_add_to_visitor:
            rs = (flags&0x10000) != 0;
            break;
        case R.id.action_cancel_add_to_visitor:
            rs = (flags&SUPPORT_CHOOSE_UPLOAD) != 0;
            break;
        case R.id.action_create_cloud_album:
            break;
        case R.id.action_remove:
        	rs = (flags&0x8000) != 0;
            break;
        case R.id.action_details:
        	rs = (flags&SUPPORT_SELECT) != 0;
            break;
        case R.id.action_tag_add_choose:
            rs = (flags&0x400000) != 0;
            break;
        case R.id.action_crop:
            rs = (flags&0x8) != 0;
            break;
        // Both rotate directions share one bit, so they are always enabled or disabled together.
        case R.id.action_rotate_ccw:
        case R.id.action_rotate_cw:
            rs = (flags&0x2) != 0;
            break;
        case R.id.action_save:
            rs = (flags&SUPPORT_CREATE_CLOUD_ALBUM) != 0;
            break;
        case R.id.action_edit:
        	rs = (flags&SUPPORT_ADD) != 0;
            break;
        case R.id.action_smartcut:
            rs = (flags&SUPPORT_SMARTCUT) != 0;
            break;
        case R.id.action_show_on_map:
            rs = (flags&0x10) != 0;
            break;
        case R.id.action_in_doc:
            rs = (flags&0x800000) != 0;
            break;
        }
        return rs;
    }
    
    
    /**
     * Looks up the item by id; a missing id is silently ignored.
     */
    public static void setMenuItemVisibility(OppoOptionMenuBar menu , int id ,boolean visibility){
        OppoMenuItem menuitem = menu.findMenuItem(id);
        if( menuitem != null)
             menuitem.setVisible(visibility);
    }
    
    /**
     * Same lookup as setMenuItemVisibility but toggles the enabled state; the boolean is the
     * enabled value.
     */
    public static void setMenuItemEnabled(OppoOptionMenuBar menu , int id ,boolean visibility){
        OppoMenuItem menuitem = menu.findMenuItem(id);
        if( menuitem != null)
             menuitem.setEnabled(visibility);
    }
    
    /**
     * Returns early for a null bar, a null item list or an empty list, so none of those reach the
     * invalidate call.
     */
    public static void updateMenuOperation(OppoOptionMenuBar menu, int supportOperation) {
        
        if(menu == null || menu.getMenuItems() == null || menu.getMenuItems().size() == 0){
           return ;
        }
        
        List<OppoMenuItem> menus = menu.getMenuItems();
        for(OppoMenuItem menu_tmp:menus){
            // The result of getVisible is applied as the enabled state, and item visibility is
            // left unchanged.
            menu_tmp.setEnabled(getVisible(menu_tmp.getItemId(), supportOperation));
        }
        menu.invalidateOptionMenuBar();
    }

    /**
     * Starts false, so any id not listed here is disabled by updateMenuOperation. Example:
     * supportOperation SUPPORT_OK | SUPPORT_CANCEL (384) enables only the confirm and cancel
     * items.
     */
    private static boolean getVisible(int id, int supportOperation) {
        boolean rs = false;
        switch(id){
        case R.id.action_camera:
            rs = (supportOperation&SUPPORT_CAMERA) != 0;
            break;
        case R.id.action_slideshow:
            rs = (supportOperation&SUPPORT_SLID) != 0;
            break;
        case R.id.action_confirm: 
            rs = (supportOperation&SUPPORT_OK) != 0;
            break;
        case R.id.action_cancel:
            rs = (supportOperation&SUPPORT_CANCEL) != 0;
            break;
        case R.id.action_select:
            rs = (supportOperation&SUPPORT_SELECT) != 0;
            break;
        case R.id.action_add:
            rs = (supportOperation&SUPPORT_ADD) != 0;
            break;
        case R.id.action_remove:
            rs = (supportOperation&SUPPORT_REMOVE) != 0;
            break;
        case R.id.action_group_by:
            rs = (supportOperation&SUPPORT_GROUP_BY) != 0;
            break;
        case R.id.action_cloud_settings: 
            rs = (supportOperation&SUPPORT_CLOUD_SETTINGS) != 0;
            break;
        case R.id.action_transfer_manager:
            rs = (supportOperation&SUPPORT_TRANSFER_MANAGER) != 0;
            break;
        case R.id.action_show_hide_folder:
            rs = (supportOperation&SUPPORT_SHOW_HIDE_FOLDER) != 0;
            break;
        case R.id.action_timer:
            rs = (supportOperation&SUPPORT_SWITCH_2_TIMER) != 0;
            break;
        case R.id.action_gallery:
            rs = (supportOperation&SUPPORT_SWITCH_2_GALLERY) != 0;
            break;
        case R.id.action_choose_upload:
            rs = (supportOperation&SUPPORT_CHOOSE_UPLOAD) != 0;
            break;
        case R.id.action_photo_jigsaw:
            rs = (supportOperation&SUPPORT_JIGSAW) != 0;
            break;
        case R.id.action_create_cloud_album:
        	rs = (supportOperation&SUPPORT_CREATE_CLOUD_ALBUM) != 0;
            break;
        case R.id.action_share:
            rs = (supportOperation&SUPPORT_SHARE) != 0;
            break;
        case R.id.action_delete:
            rs = (supportOperation&SUPPORT_DELETE) != 0;
            break;
        case R.id.action_upload:
            rs = (supportOperation&SUPPORT_UP_LOAD) != 0;
            break;
        case R.id.action_download:
            rs = (supportOperation&SUPPORT_DOWN_LOAD) != 0;
            break;
        // Deleting a tag uses the same SUPPORT_DELETE bit as action_delete.
        case R.id.action_delete_tag:
            rs = (supportOperation&SUPPORT_DELETE) != 0;
            break;
        case R.id.action_smartcut:
            rs = (supportOperation&SUPPORT_SMARTCUT) != 0;
            break;
        }
        
        return rs;
        
    }

}
