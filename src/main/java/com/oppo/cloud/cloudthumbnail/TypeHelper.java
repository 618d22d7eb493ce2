/*
 * Classifies files by extension into integer type codes and maps some of those codes to MIME
 * patterns. A static block fills one shared lookup table once, keyed by lower-case extensions that
 * include the leading dot. getTypeByPath extracts the extension, adds the dot and delegates to
 * getTypeByExt, whose result can then feed isMediaType or getMimeType. Codes are only compared
 * with equality here, so each extension resolves to exactly one code.
 */
package com.oppo.cloud.cloudthumbnail;

import org.apache.commons.io.FilenameUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TypeHelper {
    /**
     * Keyed by ".ext" in lower case and filled only by the static block below, where a later put
     * for the same key replaces an earlier one.
     */
    private static final Map<String, Integer> EXT_TYPE = new HashMap<String, Integer>();

    /**
     * Also fed into the lookup table, so each of these extensions resolves to COMPRESSED_TYPE
     * rather than to ZIP_TYPE or RAR_TYPE.
     */
    public static final String[] CATEGORY_COMPRESS = {".rar", ".zip", ".tar", ".jar"};
    public static final String[] CATEGORY_DOC = {".doc", ".txt", ".docx", ".html", ".htm", ".csv", ".vcf", ".ics", ".vcs", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf"};
    
    public static final int DIRECTORY_TYPE = 2;
    public static final int UMD_TYPE = 3;
    public static final int EBK_TYPE = 5;
    public static final int IMAGE_TYPE = 4;
    public static final int AUDIO_TYPE = 8;
    public static final int VIDEO_TYPE = 16;
    public static final int THEME_TYPE = 32;
    public static final int APPLICATION_TYPE = 64;
    public static final int COMPRESSED_TYPE = 128;
    public static final int DOC_TYPE = 32768;
    public static final int HTML_TYPE = 256;
    public static final int TXT_TYPE = 512;
    public static final int LRC_TYPE = 1024;
    public static final int CSV_TYPE = 2048;
    public static final int VCF_TYPE = 4096;
    public static final int ICS_TYPE = 8192;
    public static final int VCS_TYPE = 16384;
    public static final int DB_TYPE = 131072;
    public static final int DAT_TYPE = 262144;
    public static final int EPUB_TYPE = 524288;
    public static final int DOCX_TYPE = 1048576;
    public static final int XLS_TYPE = 2097152;
    public static final int XLSX_TYPE = 4194304;
    public static final int PPT_TYPE = 8388608;
    public static final int PPTX_TYPE = 16777216;
    public static final int PDF_TYPE = 33554432;
    public static final int WAV_TYPE = 67108864;
    public static final int AMR_TYPE = 134217728;
    public static final int OPUB_TYPE = 268435456;
    public static final int ZIP_TYPE = 536870912;
    public static final int RAR_TYPE = 1073741824;
    /**
     * Returned for a null path, a path without an extension and any extension absent from the
     * table.
     */
    public static final int UNKOWN_TYPE = 1;



    public static final int WMA_TYPE = 65536;


    static {
        EXT_TYPE.put(".doc", DOC_TYPE);
        EXT_TYPE.put(".html", HTML_TYPE);
        EXT_TYPE.put(".htm", HTML_TYPE);
        EXT_TYPE.put(".epub", EPUB_TYPE);
        EXT_TYPE.put(".lrc", LRC_TYPE);
        EXT_TYPE.put(".csv", CSV_TYPE);
        EXT_TYPE.put(".vcf", VCF_TYPE);
        EXT_TYPE.put(".ics", ICS_TYPE);
        EXT_TYPE.put(".vcs", VCS_TYPE);
        EXT_TYPE.put(".apk", APPLICATION_TYPE);
        EXT_TYPE.put(".theme", THEME_TYPE);
        EXT_TYPE.put(".db", DB_TYPE);
        EXT_TYPE.put(".dat", DAT_TYPE);
        EXT_TYPE.put(".opub", OPUB_TYPE);
        EXT_TYPE.put(".docx", DOCX_TYPE);
        EXT_TYPE.put(".xls", XLS_TYPE);
        EXT_TYPE.put(".xlsx", XLSX_TYPE);
        EXT_TYPE.put(".ppt", PPT_TYPE);
        EXT_TYPE.put(".pptx", PPTX_TYPE);
        EXT_TYPE.put(".pdf", PDF_TYPE);
        EXT_TYPE.put(".txt", TXT_TYPE);
        EXT_TYPE.put(".wav", WAV_TYPE);
        EXT_TYPE.put(".amr", AMR_TYPE);

        for (String s : new String[] {
            ".jpg", ".jpeg", ".gif", ".png", ".bmp", ".wbmp", ".webp", ".ico",
            ".tif", ".mpo"}) {
            EXT_TYPE.put(s, IMAGE_TYPE);
        }

        // ".wma" lands here as AUDIO_TYPE; WMA_TYPE itself is never placed in the table.
        for (String s : new String[] {
            ".mp3", ".wma", ".mp2", ".oga", ".aac", ".midi", ".flac", ".ape",
            ".ra", ".mid", ".awb", ".ogg", ".m4a", ".xmf", ".rtttl", ".smf",
            ".imy", ".m3u", ".pls", ".wpl", ".cue", ".ac3",}) {
            EXT_TYPE.put(s, AUDIO_TYPE);
        }

        for (String s: new String[] {
            ".mp4", ".rmvb", ".mkv", ".avi", ".wmv", ".rm", ".flv", ".mov",
            ".asf", ".3gp", ".3gpp", ".3g2", ".3gpp2", ".m4v", ".mpeg", ".f4v", ".mpg",}) {
        EXT_TYPE.put(s, VIDEO_TYPE);
    }

        for (String s : CATEGORY_COMPRESS) {
            EXT_TYPE.put(s, COMPRESSED_TYPE);
        }

        // The containsKey guard keeps earlier entries, so ".pdf" stays PDF_TYPE while ".ebk2",
        // ".ebk3" and ".chm" get EBK_TYPE.
        for (String s : new String[] {
            ".ebk2", ".ebk3", ".chm", ".pdf",}) {
            if (!EXT_TYPE.containsKey(s)) {
                EXT_TYPE.put(s, EBK_TYPE);
            }
        }
    }

    /**
     * Expects the extension with its leading dot, and a null argument throws on toLowerCase.
     * Lowercasing with Locale.US keeps the key independent of the device locale, so ".JPG" becomes
     * ".jpg" and yields IMAGE_TYPE (4).
     */
    public static int getTypeByExt(String ext) {
        Integer type = EXT_TYPE.get(ext.toLowerCase(Locale.US));
        return type == null ? UNKOWN_TYPE : type;
    }

    /**
     * Example: "/sdcard/Song.MP3" gives "MP3", looked up as ".MP3" and lowercased to AUDIO_TYPE
     * (8); "archive.tar.gz" gives only "gz", which is not in the table, so UNKOWN_TYPE (1).
     */
    public static int getTypeByPath(String path) {
        int type = UNKOWN_TYPE;

        if (path != null) {
            String ext = FilenameUtils.getExtension(path);

            // The dot is added because table keys carry it while FilenameUtils returns the
            // extension without one.
            if (ext != "") {
                type = TypeHelper.getTypeByExt("." + ext);
            }
        }

        return type;
    }

    /**
     * Only these three exact codes count, so AMR_TYPE and WAV_TYPE return false here.
     */
    public static boolean isMediaType(int type) {
        return type == AUDIO_TYPE || type == VIDEO_TYPE
                || type == IMAGE_TYPE;
    }

    /**
     * Any code without a case, such as COMPRESSED_TYPE, EBK_TYPE or UNKOWN_TYPE, yields null,
     * which callers must handle.
     */
    public static String getMimeType(int type) {
        String mimeType;

        switch (type) {
            case TypeHelper.IMAGE_TYPE:
                mimeType = "image/*";

                break;

            // Every document-like code, including PDF and spreadsheet types, shares the single
            // value below.
            case TypeHelper.TXT_TYPE:
            case TypeHelper.LRC_TYPE:
            case TypeHelper.DOC_TYPE:
            case TypeHelper.EPUB_TYPE:
            case TypeHelper.DOCX_TYPE:
            case TypeHelper.XLS_TYPE:
            case TypeHelper.XLSX_TYPE:
            case TypeHelper.PPT_TYPE:
            case TypeHelper.PPTX_TYPE:
            case TypeHelper.PDF_TYPE:
            case TypeHelper.HTML_TYPE:
                mimeType = "text/txt";

                break;

            case TypeHelper.APPLICATION_TYPE:
                mimeType = "application/vnd.android.package-archive";
                break;

            case TypeHelper.AUDIO_TYPE:
            case TypeHelper.AMR_TYPE:
            case TypeHelper.WAV_TYPE:
                mimeType = "audio/*";

                break;
            case TypeHelper.VIDEO_TYPE:
                mimeType = "video/*";

                break;

            default:
                mimeType = null;
        }

        return mimeType;
    }
}
