package com.oppo.jigsaw.sharephoto;

/**
 * 各个分享渠道的key值配置
 */
public class ApiKey {

	/**
	 * 腾讯微博帐号appkey
	 */
	public static final String QQ_CONSUMER_KEY = "YOUR_QQ_CONSUMER_KEY";
	/**
	 * 腾讯微博的appsecret
	 */
	public static final String QQ_CONSUMER_SECRET = "YOUR_QQ_CONSUMER_SECRET";

	/**
	 * 新浪微博的key
	 */
	public static final String SINA_CONSUMER_KEY = "YOUR_SINA_CONSUMER_KEY";

	/**
	 * 新浪微博的secrect
	 */
	public static final String SINA_CONSUMER_SECRET = "YOUR_SINA_CONSUMER_SECRET";

	/**
	 * 网易微博的key
	 */
	public static final String Netease_CONSUMER_KEY = "YOUR_NETEASE_CONSUMER_KEY";
	/**
	 * 网易微博的secret
	 */
	public static final String Netease_CONSUMER_SECRET = "YOUR_NETEASE_CONSUMER_SECRET";

	/**
	 * twitter的consumerkey
	 */
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";

	/**
	 * twitter的consumersecret
	 */
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/**
	 * facebookapp的id
	 */
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * facebookapp的Secret
	 */
	public static final String FACEBOOK_APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";
}
