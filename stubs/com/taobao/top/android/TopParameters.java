// Stand-in for the TOP Android SDK: com.taobao.top.android.TopParameters, the API method name,
// the requested fields and the other parameters of one gateway call.
package com.taobao.top.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TopParameters {

	private String method;
	private final List<String> fields = new ArrayList<String>();
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public void addFields(String... fields) {
		for (String field : fields) {
			this.fields.add(field);
		}
	}

	public List<String> getFields() {
		return fields;
	}

	/** A later value for the same name replaces the earlier one. */
	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public Map<String, String> getParams() {
		return params;
	}
}
