package com.oppo.jigsaw.json;

import org.json.JSONException;
import org.json.JSONObject;

/**  
*
* JsonParser
*/
public class JsonParser {

	/**
	 * Reads a value from the "data" object of the response.
	 * 
	 * @param json
	 *            response json
	 * @param param
	 *            key inside "data"
	 * @return the value, or an empty string on a parse error
	 */
	public static String getQWeiboInfo(String json, String param) {

		String value = "";

		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject jsonObject2 = jsonObject.getJSONObject("data");

			value = jsonObject2.getString(param);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}
	
	public static String getSinaName(String json){
		String value="";
		try {
			value= new JSONObject(json).getString("name");
		} catch (Exception e) {

		}
		return value;
	}
}
