/*
 * Integer error codes for cloud storage operations, with a few matching message strings. The
 * values fall into bands: the general codes 3, 4, 5 and 110; 310xx to 312xx codes for files,
 * quota, users and objects; 360xx codes; and 390xx internal codes built on ERROR_CODE_BASE. No two
 * constants share a value, and the class holds nothing but constants, so adding a code only needs
 * a new unique number.
 */
package com.nearme.cs;

public final class CloudServiceStatusCode {
	
	/**
	 * Internal codes are this base plus 1 to 6; for example, ERROR_FILE_CLIENT_NULL is 39000 + 1 =
	 * 39001. No constant uses the base itself as a code.
	 */
	public static final int ERROR_CODE_BASE = 39000;
	
	/**
	 * 通用错误信息
	 */
	public static final int ERROR_NO_PERMISSION = 4;
	/**
	 * The value 3 differs from ERROR_UNSUPPORTED_API (36011) further down, and the two names
	 * differ in spelling, so choose by value.
	 */
	public static final int ERRRO_UNSUPPORTED_API = 3;
	public static final int ERROR_INVALID_ACCESS_TOKEN = 110;
	public static final int ERROR_UNAUTHORIZED_IP = 5;

	/**
	 * 内部错误码
	 */
	public static final int ERROR_FILE_CLIENT_NULL = 39001;
	/**
	 * Each MSG_ string sits directly under the code whose text it gives.
	 */
	public static final String MSG_FILE_CLIENT_NULL = "fileClient is null";

	public static final int ERROR_FILE_TASK_LISTENER_NULL = 39002;
	public static final String MSG_FILE_TASK_LISTENER_NULL = "fileTaskListener is null";
	
	/**
	 * This code and ERROR_FILE_NOT_EXIST sit among the internal codes but use 310xx values, not
	 * ERROR_CODE_BASE plus an offset.
	 */
	public static final int ERROR_FILE_NAME_INVAILD = 31062;
	public static final String MSG_FILE_NAME_INVAILD = "invalid file name";
	
	public static final int ERROR_FILE_NOT_EXIST = 31066;
	public static final String MSG_FILE_NOT_EXIST = "file not exist";
	
	public static final int ERROR_TASK_NOT_FINISHED = 39006;
	/**
	 * This message is not named after the code above it.
	 */
	public static final String MSG_CLOUD_UPLOAD_SUCCESS = "cloud upload success";
	
	public static final int ERROR_MAKE_DIR_FAILED = 39003;
	public static final String MSG_MAKE_DIR_FAILED = "make dir failed";
	
	/**
	 * An existing file is split by side: 39004 for local and 39005 for remote, while
	 * ERROR_FILE_ALREADY_EXIST (31061) is a separate value.
	 */
	public static final int ERROR_SAME_LOCAL_FILE_ALREADY_EXIST = 39004;
	public static final int ERROR_SAME_REMOTE_FILE_ALREADY_EXIST = 39005;

	public static final int ERROR_FILE_DELETE_FAILED = 31070;

	public static final int ERROR_FILE_MOVE_FAILED = 31072;

	public static final int ERROR_FILE_NOT_AUTHORIZED = 31064;
	
	public static final int ERROR_QUOTA_EXCEED = 31112;

	/**
	 * This is a different value from ERROR_SERVER_INTERNAL_ERROR (31209).
	 */
	public static final int ERROR_INTERNAL_SERVER = 36000;

	/**
	 * Codes 36001 to 36009 repeat names of 310xx codes with a CLOUDDOWNLOAD suffix, so compare
	 * against the right band; for example, ERROR_USER_NOT_LOGIN_CLOUDDOWNLOAD is 36005, while
	 * ERROR_USER_NOT_LOGIN is 31042.
	 */
	public static final int ERROR_PARAM_CLOUDDOWNALOAD = 36001;
	public static final int ERROR_APPID_IS_EMPTY = 36002;
	public static final int ERROR_BDUSS_IS_INVALID = 36003;
	public static final int ERROR_NO_PERMISSION_CLOUDDOWNLOAD = 36004;
	public static final int ERROR_USER_NOT_LOGIN_CLOUDDOWNLOAD = 36005;
	public static final int ERROR_USER_NOT_ACTIVE_CLOUDDOWNLOAD = 36006;
	public static final int ERROR_USER_NOT_AUTHORIZED_CLOUDDOWNLOAD = 36007;
	/**
	 * Compare ERROR_USER_NOT_EXIST (31045), which has a different spelling and a different value.
	 */
	public static final int ERROR_USER_NOT_EXSITS = 36008;
	public static final int ERROR_STORAGE_EXCEED_LIMIT_CLOUDDOWNLOAD = 36009;

	/**
	 * file
	 */
	public static final int ERROR_FILE_COPY_FAILED = 31069;
	public static final int ERROR_GET_FILE_META_FAILED = 31071;
	public static final int ERROR_DIRECTORY_FULL = 31065;
	public static final int ERROR_FILE_DEAL_FAILED = 31067;
	public static final int ERROR_FILE_PARENT_PATH_NOT_EXIST = 31063;
	public static final int ERROR_FILE_RENAME_FAILED = 31073;
	public static final int ERROR_BAD_REQUEST = 31208;
	public static final int ERROR_NOT_SUPPORT = 31210;
	public static final int ERROR_SERVICE_UNAVAILABLE = 31212;
	public static final int ERROR_ACCESS_SERVER_TEMPORARY = 31022;
	
	/**
	 * quota Error 错误码
	 */
	public static final int ERROR_SET_QUOTA_DENIED = 31110;
	public static final int ERROR_QUOTA_SUPPORT_2_LEVEL = 31111;
	public static final int ERROR_QUOTA_BIGGER_THAN_PARENTDIR = 31113;
	public static final int ERROR_QUOTA_SMALLER_THAN_SUBDIR = 31114;

	public static final int ERROR_USER_NOT_LOGIN = 31042;
	public static final int ERROR_USER_NOT_ACTIVE = 31043;
	public static final int ERROR_USER_NOT_AUTHORIZED = 31044;
	public static final int ERROR_USER_NOT_EXIST = 31045;
	public static final int ERROR_USER_ALREADY_EXIST = 31046;

	public static final int ERROR_TAG_INTERNAL = 31101;
	public static final int ERROR_TAG_PARAM = 31102;
	public static final int ERROR_TAG_DATABASE = 31103;
	public static final int ERROR_CLOUDMATCH_NOT_EXIST = 31079;
	public static final int ERROR_SUPERFILE_CREATE_FAILED = 31081;
	public static final int ERROR_SUPERFILE_BLOCK_LIST_EMPTY = 31082;
	public static final int ERROR_SUPERFILE_UPDATE_FAILED = 31083;
	public static final int ERROR_FILE_CREATE_FAILED = 31068;
	public static final int ERROR_FILE_ALREADY_EXIST = 31061;

	public static final int ERROR_SERVER_INTERNAL_ERROR = 31209;

	public static final int ERROR_THUMBNAIL_FAILED = 31141;
	
	public static final int ERROR_ACCESS_DENIED = 31211;
	public static final int ERROR_STORAGE_EXCEED_LIMIT = 31218;
	public static final int ERROR_OBJECT_NOT_EXIST = 31202;
	public static final int ERROR_PUT_OBJECT_META = 31215;
	public static final int ERROR_PUT_OBJECT_DATA = 31214;

	public static final int ERROR_GET_OBJECT_META = 31217;
	public static final int ERROR_GET_OBJECT_DATA = 31216;
	public static final int ERROR_REQUEST_EXCEED_LIMIT = 31219;
	public static final int ERROR_TRANSFER_EXCEED_LIMIT = 31220;
	public static final int ERROR_SIGNATURE = 31201;

	public static final int ERROR_INVALID_COOKIE = 31041;
	public static final int ERROR_APPID_EMPTY = 31024;
	public static final int ERROR_NETWORK = 31021;
	public static final int ERROR_PARAMS = 31023;
	public static final int ERROR_RETRY = 31213;
	public static final int ERROR_SERVER_PERSISTENCE = 31025;
	public static final int ERROR_RESPONSE_KEY_ILLEGAL = 31298;
	public static final int ERROR_RESPONSE_KEY_NOT_EXIST = 31299;
	
	/**
	 * ERROR_OBJECT_NOT_EXISTS (36010) and ERROR_OBJECT_NOT_EXIST (31202) differ only by the final
	 * S.
	 */
	public static final int ERROR_OBJECT_NOT_EXISTS = 36010;
	public static final int ERROR_UNSUPPORTED_API = 36011;
	public static final int ERROR_REQUEST_EXPIRES_TIMEOUT = 36012;
}
