/*
 * Tag names and fixed values for the XML messages exchanged with the server. They cover the
 * request root, the request fields, and the header and body of a response.
 */
package com.zentezo.g3wlan.client.smart.biz;

public interface BizConstant {
	public static final int V_TYPE_AVAILABLE = 0;
	public static final int V_TYPE_UNAVAILABLE = 1;
	public static final String V_APP_NAME = "g3quay";

	/**
	 * RequestBuilder uses this as the request root element. V_APP_NAME, the same string, is sent
	 * as the text of app_name.
	 */
	public static final String E_ROOT = "g3quay";
	public static final String E_LAC = "lac";
	public static final String E_CID = "cid";
	public static final String E_APP_NAME = "app_name";
	public static final String E_PROVINCE = "province";
	public static final String E_TYPE = "type";
	/*
	 * 响应信息的
	 * 
	 * header框架
	 * 
	 * body框架
	 */
	public static final String E_RESPONSE_HEADER = "header";
	public static final String E_RESPONSE_BODY = "body";

	/*
	 * header的
	 */
	public static final String E_RETURN_CODE = "returnCode";
	public static final String E_ERROR_MESSAGE = "errorMessage";

	/*
	 * body的
	 */
	public static final String E_RESPONSE_LOCATION = "location";
	/**
	 * LocationInfoHandler parses the text of total into an int.
	 */
	public static final String E_RESPONSE_TOTAL = "total";
	public static final String E_RESPONSE_CURTTOTAL = "curtTotal";

	/**
	 * Used both as the wrapper in upload requests and as a list marker when responses are parsed.
	 */
	public static final String E_RESPONSE_LOCATIONLIST = "locationList";
	public static final String E_LAST_TIME = "last_down_time";// 请求参数的时间

	/**
	 * Paging bounds that queryCellLocations sends as decimal text.
	 */
	public static final String E_START_INDEX = "startIndex";
	public static final String E_END_INDEX = "endIndex";
}
