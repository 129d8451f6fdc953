package com.cyvevo.readrate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A ReadRate API request: the method's path, its HTTP method and the parameters sent with it.
 */
public class RRBaseAccessTokenRequest {

	private final String mPath;
	private final RRMethod mMethod;
	private final Map<String, String> mBaseParams = new LinkedHashMap<String, String>();

	public RRBaseAccessTokenRequest(String path, RRMethod method) {
		mPath = path;
		mMethod = method;
	}

	protected void addBaseParam(String name, String value) {
		mBaseParams.put(name, value);
	}
}
