package com.baidu.pcs;

import android.os.Environment;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * The class offers some functions about file.
 * These functions include handling file paths, unzipping and computing MD5 values.
 */
public class BaiduPCSFileHelper {

	private static final String TAG = "FileHelper";

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private final static String TMP_FILEEXTNAME = ".tmp";

	/**
	 * Gets the file name from the file path.
	 *     
	 * @param filePath 
	 * The file path.
	 *
	 * @return The file name.
	 */
	public static String getFileName(String filePath){
		String value = "";
		value = filePath.substring(filePath.lastIndexOf('/')+1);
		if (value.endsWith(TMP_FILEEXTNAME)){
			value = changeToFormalPath(value);
		}
		return value;
	}

	/**
	 * Gets the file directory from the file path.
	 *
	 * @param filePath
	 * The file path.
	 *
	 * @return The file directory.
	 */
	public static String getFileDirectory(String filePath){
		String fileDirectory = "";
		int lastIndex = filePath.lastIndexOf('/');
		if(lastIndex != -1){
			fileDirectory = filePath.substring(0,lastIndex + 1);
		}
		return fileDirectory;
	}

	/**
	 * Judges if the file path can be used: it must not be empty, and if it
	 * lies on the SDCard the SDCard must be mounted.
	 *
	 * @param filePath
	 * The file path.
	 *
	 * @return Success or fail.
	 */
	public static boolean loadFileSuccess(String filePath){
		boolean ret = false;
		if(filePath == null || "".equals(filePath)){
			CloudDebugger.i(TAG, "filePath is null or empty");
		} else {
		    String sdCardPath = Environment.getExternalStorageDirectory()+File.separator;
			if(filePath.contains(sdCardPath) && !isSDCardReady()){
                CloudDebugger.i(TAG, "sdcard is not ready");
            } else {
                ret = true;
            }
		}

		return ret;
	}

	/**
	 * Judges if the SDCard is mounted or not.
	 *
	 * @return the SDCard is mounted or not.
	 */
	public static boolean isSDCardReady(){
		String state = Environment.getExternalStorageState();
		 if(Environment.MEDIA_MOUNTED.equals(state)){
			 return true;
		 }

		return false;
	}

	public static String createTempPath(String path){
		return path + TMP_FILEEXTNAME;
	}

	/**
	 * Removes the ".tmp" ending from the file path.
	 */
	public static String changeToFormalPath(String path){
		if(path != null && path.endsWith(TMP_FILEEXTNAME)) {
			return path.substring(0, path.lastIndexOf(TMP_FILEEXTNAME));
		}
		return path;
	}

	public static void unZipToCurrentPath(String unZipfileName, BaiduPCSActionInfo.PCSSimplefiedResponse ret){
		File fileForUnzip = new File(unZipfileName);  
		if(!fileForUnzip.exists() || !fileForUnzip.isFile()){
			CloudDebugger.e(TAG, "get File info error with " + unZipfileName);
			ret.errorCode = 31066;
			ret.message = "get File info error with " + unZipfileName;
		} else {
			String outputDirectory = BaiduPCSFileHelper.getFileDirectory(fileForUnzip.getAbsolutePath());
			unZip(unZipfileName, outputDirectory, ret);
		}
	}

	public static void unZip(String unZipfileName, String mDestPath, BaiduPCSActionInfo.PCSSimplefiedResponse ret){
		ZipFile zipFile = null;
		try{
			zipFile = new ZipFile(unZipfileName, "gbk");
			for (Enumeration entries = zipFile.getEntries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				if(entry.isDirectory()){
					String dirstr = entry.getName();
					// 对于文件夹，要以/为要依据创建目录  
					dirstr = dirstr.substring(0, dirstr.length() - 1);  
					mkDirs(resolveEntryFile(mDestPath, dirstr).getPath());				
				} else {
					String dirType = entry.getName();
					int separatorIndex = dirType.lastIndexOf("/");
					// entries at the top level have no parent directory to create
					if (separatorIndex >= 0) {
						String dirStr = dirType.substring(0, separatorIndex);
						mkDirs(resolveEntryFile(mDestPath, dirStr).getPath());
					}
		
					File file = resolveEntryFile(mDestPath, entry.getName());
					file.createNewFile();
					InputStream in = zipFile.getInputStream(entry);
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);  
						byte[] temp = new byte[1024];
						int len;  
						while ((len = in.read(temp)) != -1) {
							out.write(temp, 0, len);  
						}
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} finally {
							in.close();
						}
					}
				}
			}
		} catch (Exception e){
			CloudDebugger.e(TAG, "解压文件异常" + e.getMessage());
			ret.message = e.getMessage();
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static File resolveEntryFile(String destPath, String entryName) throws IOException {
		String basePath = new File(destPath).getCanonicalPath();
		File file = new File(destPath + File.separator + entryName);
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("zip entry is outside of the target directory: " + entryName);
		}
		return file;
	}

	public static boolean mkDirs(String dirPath) throws Exception {
    	boolean success = false;
    	if( dirPath != null && !dirPath.equals("")){
    		File dirFile = new File(dirPath);
    		if(dirFile.exists()){
    			success = true;
    		} else {
    			success = dirFile.mkdirs();
    		}
    	}
    	return success;
    }	

	/**
	 * Computes the MD5 value of the whole file.
	 * @return the MD5 value in hex, or null if the file is missing, empty or cannot be read
	 */
	public static String getFileMD5(String filePath) {
		FileInputStream in = null;
        try {
        	File file = new File(filePath);
        	if(file == null || !file.exists() || file.length() <= 0){
        		return null;
        	}
        	in = new FileInputStream(file);
			FileChannel ch = in.getChannel();  
			MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());  
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");  
			messagedigest.update(byteBuffer);
			return bufferToHex(messagedigest.digest());
        } catch (Exception e) {
        	CloudDebugger.e(TAG, e.getMessage());
            return null;
        } finally{
			try {
				if(in != null){
					in.close();
				}		
			} catch (IOException e) {
				e.printStackTrace();
			}   		
        }
    }
	
    private static String bufferToHex(byte bytes[]) {  
        return bufferToHex(bytes, 0, bytes.length);  
    }  
  
    private static String bufferToHex(byte bytes[], int m, int n) {  
        StringBuffer stringbuffer = new StringBuffer(2 * n);  
        int k = m + n;  
        for (int l = m; l < k; l++) {  
            appendHexPair(bytes[l], stringbuffer);  
        }  
        return stringbuffer.toString();  
    }   

    private static void appendHexPair(byte bt, StringBuffer stringbuffer) {  
        char c0 = HEX_DIGITS[(bt & 0xf0) >> 4];  
        char c1 = HEX_DIGITS[bt & 0xf];  
        stringbuffer.append(c0);  
        stringbuffer.append(c1);  
    }  

}
