/*
 * Declares, in one nested class per feature module, the key strings and integer codes used to fill
 * and read that module's result records; RecognizeResult describes its extras array in these
 * terms. Nothing here holds state or runs logic: each constant is a literal, so a producer and a
 * consumer agree on a field only by using the same constant. The same literals, such as "url",
 * "name", "type" and "values", recur across classes. Keys are therefore distinct only within one
 * module, and changing a literal breaks any record built with the old one.
 */
package com.oppo.speechassist.engine.info;

/**
 * 语音助手的各个模块，都是在Info里面定义自己的属性的。
 * 
 * Info类，语音助手中的各个模块定义在这里的内部类中
 *
 */
public class Info {
	
	/**
	 * 与视频模块对应的bundle架构定义。
	 */
	public static final class Video {
        /**电影*/
        public static final int TYPE_MOVIE = 1;
        /**电视剧, 综艺, 动漫*/
        public static final int TYPE_COMMON = 2;
        /**连续剧*/
        public static final int TYPE_SERIAL = 3;

        /**
         * This class declares its TYPE_ codes (1 to 3) next to this key, but nothing in the code
         * binds the two together.
         */
        public static final String TYPE = "type";
        public static final String TITLE = "title";
        public static final String STYLE = "style";
        public static final String ZONE = "zone";
        public static final String SITE = "site";
        public static final String DATE = "date";
        public static final String HD = "hd";
        /**
         * The identifier and its literal differ ("intro"); code that looks up a hand-typed key
         * must use the literal, not the name.
         */
        public static final String INTRODUCE = "intro";
        public static final String DIRECTOR = "director";
        public static final String ACTORS = "actors";
        /**
         * Video keeps separate literals for its link, download, more and picture URLs, so one
         * record can carry all of them without clashing.
         */
        public static final String LINK_URL = "link_url";
        public static final String DURATION = "duration";
        public static final String CARTOON = "cartoon";
        public static final String TOTAL_EPISODE = "total_episode";
        public static final String SITE_NAME = "site_name";
        public static final String DOWNLOAD_URL = "download_url";
        public static final String SCORE = "score";
        public static final String FINISH = "finish";
        public static final String MORE_URL = "more_url";
        public static final String ONLINE_SHOW = "online_show";
        public static final String PIC_URL = "pic_url";
    }

	/**
	 * 与美食模块对应的bundle架构定义。
	 */
    public static final class Cate {
        /**
         * Cate's two type codes are 1 and 2. Keep the identifier spelled as it stands, because
         * callers refer to it by that exact name.
         */
        public static final int TYPE_DELECIOUS = 1;
        public static final int TYPE_MATERIAL = 2;

        public static final String TYPE = "type";
        public static final String TITLE = "title";
        public static final String TAG = "tag";
        public static final String COOKING_TIME = "cooking_time";
        public static final String PREPARE_TIME = "prepare_time";
        public static final String DIFFICULT_LEVEL = "difficult_level";
        public static final String TASTE = "taste";
        public static final String STYLE = "style";
        public static final String ACCESSORY = "accessory";
        public static final String SEASONING = "seasoning";
        /**
         * TVShow, CustomService and Picture also use the literal "values", so their keys would
         * collide if two modules wrote into one record.
         */
        public static final String VALUES = "values";
        public static final String LINK = "link";
        public static final String METHOD = "method";

        /**
         * From here on the literals no longer echo the identifiers: CONTENT is "linkcontent",
         * IMAGE_SRC is "imgsrc" and CONTENT_LINK is "linkurl".
         */
        public static final String CONTENT = "linkcontent";
        public static final String IMAGE_SRC = "imgsrc";
        public static final String CONTENT_LINK = "linkurl";
        public static final String HEIGHT = "height";
        public static final String WIDTH = "width";
        public static final String STAPLE = "staple";
    }
    
    /**
     * 与酒店、机票、火车票模块对应的bundle架构。
     * 这些模块，虽然生成的语法不一样，但是最终处理的时候，与URL解析类似，因此放置于一个Info中。
     */
    public static final class Tickets {
        /**
         * This is the class's only key, so a record built with it does not by itself show which of
         * the modules named above produced it.
         */
        public static final String URL = "url";
    }
    
    /**
     * 与音乐模块对应的bundle架构定义。
     */
    public static final class Music {
        public static final String SONG = "song";
        public static final String SINGER = "singer";
        public static final String RESPONSE = "response";
        public static final String CATEGORY = "category";
    }
    
    /**
     * 与电影、电视节目查询模块对应的bundle架构定义。
     * 模块：查电影
     *       查电视节目
     */
    public static final class TVShow {
        /**
         * TVShow also declares TYPE_SHOW (1) and TYPE_CHANNEL (2). The code does not tie them to
         * this key, and the same numbers mean other things in other classes.
         */
        public static final String TYPE = "type";
        public static final String RESULTCOUNT = "result_count";
        public static final String SHOW = "show";
        public static final String VALUES = "values";
        public static final String NAME = "name";
        public static final String CHANNEL = "channel";
        public static final String DAYTIME = "day_time";
        public static final String GENRE = "genre";
        //specifically for channel searching
        public static final String WEEKDAY = "weekday";
        
        public static final int TYPE_SHOW = 1;
        public static final int TYPE_CHANNEL = 2;
    }

    /**
     * 与搜索模块对应的bundle架构定义。
     */
    public static final class Search {
        public static final String URL = "url";
        public static final String KEY = "key";
        public static final String UNKNOWN_INTENT = "unknown_intent";
    }
    
    /**
     * 与地图模块对应的bundle架构定义。
     */
    public static final class SpeechMap {
        public static final String URL = "url";
        public static final String POINT = "point";
        public static final String ROUTE = "route";
        public static final String LOCATE = "locate";
    }
    
    /**
     * 与贵金属模块对应的bundle架构定义。
     */
    public static final class Metal {
        /**
         * This is the only lowercase field in Info. Callers write Info.Metal.name, so renaming it
         * to match the others would break them.
         */
        public static final String name = "name";
    }
    
    /**
     * 与日程提醒模块对应的bundle架构定义。
     */
    public static final class Reminder {
        public static final String TIME = "time";
        public static final String CONTENT = "content";
        public static final String DATA = "data";
        public static final String REPEAT = "repeat";
        public static final String NAME = "name";
    }
    
    /**
     * 与拍照模块对应的bundle架构定义
     *
     */
    public static final class Camera {
    	/**
    	 * ACTION_TYPE is the only literal here in key style. The other ACTION_ constants hold
    	 * plain words, and the code does not bind them to this key.
    	 */
    	public static final String ACTION_TYPE = "action_type";
    	public static final String ACTION_SHOT = "shot";
    	public static final String ACTION_REC = "record";
    	public static final String ACTION_SKIN_WHITE = "skin_white";
    	public static final String ACTION_SKIN_NATURE = "skin_nature";
    	public static final String ACTION_SKIN_SMOOTH = "skin_smooth";
    	public static final String ACTION_SKIN_RUDDY = "skin_ruddy";
    	public static final String ACTION_EYE_BIG = "eye_big";
    	public static final String ACTION_EYE_SMALL = "eye_small";
    	public static final String ACTION_FACE_FAT = "face_fat";
    	public static final String ACTION_FACE_THIN = "face_thin";
    }
    
    /**
     * 与翻页模块对应的bundle架构定义。
     */
    public static final class PAGE {
        /**
         * Unlike its siblings, the class name is all capitals; both literals keep the action_
         * prefix of their identifiers.
         */
        public static final String ACTION_NEXT = "action_next";
        public static final String ACTION_PREV = "action_prev";
    }
    
    /**
     * 与手机操作模块对应的bundle架构定义
     */
    public static final class Operation {
        /**
         * The only int code this class declares (1) sits beside the ACTION key, but nothing here
         * requires them to be used together.
         */
        public static final int ACTION_SHOW_BATTERY = 1;
        
        public static final String ACTION = "action";
    }
    
    /**
     * 与个性化模块对应的bundle架构定义
     * 模块：推送网址
     *      我的网址
     *      展现/隐藏/关闭前台软件
     */
    public static final class Website {
    	/**
    	 * The NAME, CODE and TYPE literals also appear in StockSearch, so records of the two
    	 * modules share key names.
    	 */
    	public static final String NAME      = "name";
    	public static final String CODE      = "code";
    	public static final String TYPE      = "type";
    }
    
    public static final class Application {
        public static final String NAME = "name";
        public static final String CATEGORY = "category";
    }
    
    /**
     * 与电话模块对应的bundle架构定义
     */
    public static final class Telephone {
        /**
         * Telephone uses plural "names" with singular "code", while Sms uses "codes" and Contacts
         * uses "code". A record built for one of these modules therefore does not line up field
         * for field with another.
         */
        public static final String NAMES = "names";
        public static final String CODE = "code";
        public static final String OPERATOR = "operator";
        public static final String HEAD_NUM = "head_num";
        public static final String TAIL_NUM = "tail_num";
        public static final String CATEGORY = "category";
        
        /**
         * This is the same literal as Camera.ACTION_TYPE; ACCEPT and REJECT here also hold plain
         * words.
         */
        public static final String ACTION_TYPE = "action_type";
        public static final String ACTION_ACCEPT = "accept";
        public static final String ACTION_REJECT = "reject";
    }
    
    /**
     * 与短信模块对应的bundle架构定义
     */
    public static final class Sms {
        public static final String NAMES = "names";
        public static final String CODES = "codes";
        public static final String CONTENT = "content";
    }
    
    /**
     * 与联系人模块对应的bundle架构定义
     */
    public static final class Contacts {
        public static final String CODE = "code";
		public static final String NAMES = "names";
        public static final String RECEIVER = "receiver";
    }
    
    /**
     * 与黄页模块对应的bundle架构定义
     */
    public static final class CustomService {
    	public static final String VALUES = "values";
    	public static final String CITY = "city";
    	public static final String TEL = "tel";
    	public static final String ADDRESS = "address";
    	public static final String VENDOR = "vendor";
    	public static final String NAME = "name";
		public static final String DISTANCE = "distance";
		/**
		 * The identifier mentions a URL, but the literal is "coord".
		 */
		public static final String COORD_URL = "coord";
        
    }
    
    /**
     * 与知道模块对应的Bundle架构定义
     */
    public static final class Dialog {
        public static final String QUESTION = "question";
        public static final String ANSWER = "answer";
        public static final String PUSH_TYPE = "push_type";
        public static final String URL = "url";
        public static final String PUSH_TIP = "push_tip";
        public static final String PUSH_URL = "push_url";
        public static final String NAME = "name";
        
        /**
         * The codes run in reverse of their listing order: UNKOWN is 1 and LINKED is 2. UNKOWN
         * keeps its spelling as written.
         */
        public static final int PUSH_TYPE_LINKED = 2;
        public static final int PUSH_TYPE_UNKOWN = 1;
    }
    
    /**
     * 与天气模块对应的bundle架构定义。
     */
    public static final class Weather {
        public static final String CITY = "city";
        /**
         * The literal is camel case, "interestDate", and key lookups are case-sensitive, so
         * "interest_date" would not find it.
         */
        public static final String INTEREST_DATE = "interestDate";
        public static final String FORECAST = "forecast";
    }
    
    public static final class Forecast {
        public static final String CITY = "city";
		public static final String LOW = "low";
		public static final String HIGH = "high";
		public static final String CONDITION = "condition";
		public static final String TEMP = "temp";
		public static final String WIND = "wind";
		public static final String DATE = "date";
		public static final String HUMIDITY = "humidity";

		/**
		 * Condition nests its three keys under Forecast. One of them is camel case ("imageBg"),
		 * while the others are lowercase.
		 */
		public static final class Condition {
			public static final String DESCRIPTION = "description";
			public static final String IMAGE = "image";
			public static final String IMAGEBG = "imageBg";	
		}
    }
    
    /**
     * 与股票查询模块对应的bundle架构定义。
     */
    public static final class StockSearch {
        public static final String NAME = "name";
        public static final String CODE = "code";
        public static final String TYPE = "type";
        public static final String URL  = "url";
    }
    
    /**
     * 与微百科模块对应的bundle架构定义。
     */
    public static final class WiKi {
        public static final String TITLE = "title";
        /**
         * CONTEXT maps to "content", the same literal as Reminder.CONTENT and
         * KnowledgeMap.CONTENT.
         */
        public static final String CONTEXT = "content";
        public static final String CARDIMAGE = "cardimage";
        public static final String SHOWURL = "showurl";
        public static final String KEY = "key";
        /**
         * The literal is longer than its identifier suggests, so copy it exactly.
         */
        public static final String CHINESENAME = "chinese_scientific_name";
    }
    
    /**
     * 与翻译模块对应的bundle架构定义。
     */
    public static final class Translation {
        public static final String TRANS_RESULT = "transresult";
    }
    
    /**
     * 与汽油价格模块对应的bundle架构定义。
     */
    public static final class Oil {
        /**
         * The identifier is spelled VAULES, but its literal is the usual "values"; callers must
         * use the identifier as written.
         */
        public static final String VAULES = "values";
        public static final String NAME = "name";
        public static final String ADDRESS = "address";
        public static final String PRICE = "price";
        public static final String URL = "url";
    }
    
    /**
     * 与利率模块对应的bundle架构定义。
     */
    public static final class InterestRate {
        //种类
        public static final String TYPE = "type";
        public static final String TITLE = "title";
        //银行
        public static final String NAME = "name";
        //利率
        public static final String RATE = "rate";
        //银行的链接
        public static final String URl = "url";
        /**
         * This literal is singular "value", unlike the VALUES and VAULES keys elsewhere in Info,
         * which all use "values".
         */
        public static final String VALUES = "value";
        
        /**
         * These four int codes, 1 to 4, are declared beside this class's TYPE key.
         */
        public static final int TYPE_DEPOSIT = 1;
        public static final int TYPE_LOAN = 2;
        public static final int TYPE_FOREIGN_EXCHANGE_DEPOSIT = 3;
        public static final int TYPE_CREDIT_CARD_OVERDRAFT = 4;
    }
    
    public static final class KnowledgeMap {
        /**
         * This class declares only code 3, with no 1 or 2. Other classes reuse the small numbers,
         * so a code means something only together with its module.
         */
        public static final int TYPE_ANSWER = 3;
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String CONTENT = "content";
        public static final String ICON_ADDRESS = "iconaddress";
        /**
         * Casing varies within this class: "relativeLink" is camel case while "iconaddress" and
         * "entitytype" are all lowercase.
         */
        public static final String RELATIVE_LINK = "relativeLink";
        public static final String ENTITY_TYPE = "entitytype";

    }
    
    public static final class Picture {
        // picture, multi
        public static final String VALUES = "values";
        public static final String SIZE = "size";
        // picture
        public static final String NAME = "name";
        /**
         * THUMB_URL ("thumb") and URL ("url") are distinct keys, so one record can hold both.
         */
        public static final String THUMB_URL = "thumb";
        public static final String URL = "url";
        public static final String DESCRIPTION = "description";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String TYPE = "type";
    }
  
	public static final class AreaCode {
		public static final String AREA   = "area";
		public static final String CODE  = "code";
	}
	
	public static final class Lottery {
        /**
         * Lottery also declares TYPE_SPECIFIC (1) and TYPE_COMPLEX (2). COMPLEX_VALUES is a
         * separate key from the plain number and date keys, so one record can carry both sets.
         */
        public static final String TYPE = "type";
        public static final String TITLE = "title";
        public static final String NUMBER = "number";
        public static final String COMPLEX_VALUES = "complex_values";
        public static final String URL = "url";
        public static final String BLUE_NUM = "blue_num";
        public static final String DATE = "date";
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        public static final String BUY_URL = "buy_url";
        public static final String NUMBER_URL = "number_url";
        public static final String HISTORY_URL = "history_url";
        
        public static final int TYPE_SPECIFIC = 1;
        public static final int TYPE_COMPLEX = 2;
    }
	
	public static final class Restaurant {
		public static final String URL = "url";
		/**
		 * Most Restaurant literals are camel case with an "m" prefix, such as "mCity". URL above
		 * and DATA_TYPE below do not follow this, so copy each literal exactly.
		 */
		public static final String CATEGORY = "mCategory";
		public static final String CATEGORY_ID = "mCategory_ID";
		public static final String CITY = "mCity";
		public static final String CITY_ID = "mCity_ID";
		public static final String DATA_SOURCE = "mDataSource";
		public static final String DATA_SOURCE_ID = "mDataSource_ID";
		public static final String SHOP = "mShop";
		public static final String KEYWORD = "mKeyword";
		public static final String PAGE_TOTAL = "mPageTotal";
		public static final String PAGE_INDEX = "mPageIndex";
		public static final String SERVER_URL = "mServerUrl";
        public static final String DATA_TYPE = "dataType";

		/**
		 * Shop keys are camel case without the "m" prefix. Its URL and DISTANCE literals repeat
		 * keys of the outer class and of CustomService, so they would collide if written into one
		 * record.
		 */
		public static final class Shop {
			public static final String ID = "id";
			public static final String NAME = "name";
			public static final String CATEGORY = "category";
			public static final String AVG_PRICE = "avgPrice";
			public static final String ADDRESS = "address";
			public static final String PHONE_NUMBERS = "phoneNumbers";
			public static final String LATITUDE = "latitude";
			public static final String LONGITUDE= "longitude";
			public static final String PIC = "pic";
			public static final String SCORE = "score";
			public static final String SCORE_TEXT = "scoreText";
			public static final String DISH_TAGS= "dishTags";
			public static final String SHOP_TAGS = "shopTags";
			public static final String BRANCH_NAME = "branchName";
			public static final String URL = "url";
			public static final String DISTANCE = "distance";
		}
	}

}
