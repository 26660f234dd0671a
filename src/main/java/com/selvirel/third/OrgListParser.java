package com.selvirel.third;

import com.selvirel.util.SelvirelLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the organisation list reply (http://files.example/ishome/logininfo.php):
 * {"success":true,"data":[{"name":"...","icon":"...","banner":"...","hitaccount":"...","hitpass":"..."}, ...]}
 */
public class OrgListParser {

	/**
	 * @return the organisations in reply order, or null when the reply is not such a list or
	 *         success is false
	 */
	public static List<OrgInfo> parse(String body) {
		if (body == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(body);
			if (!json.getBoolean("success")) {
				return null;
			}
			JSONArray data = json.getJSONArray("data");
			List<OrgInfo> orgList = new ArrayList<OrgInfo>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject org = data.getJSONObject(i);
				orgList.add(new OrgInfo(org.getString("name"), org.getString("icon"),
						org.getString("banner"), org.getString("hitaccount"), org.getString("hitpass")));
			}
			return orgList;
		} catch (JSONException e) {
			SelvirelLog.error("OrgListParser", "parse org list:" + e);
			return null;
		}
	}
}
