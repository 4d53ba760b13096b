/*
 * Value object filled from one JSON campaign entry; optString yields an empty string for a missing
 * or JSON-null key, so code, description and status are never null.
 */
package de.bravania.client.dms.tools.jlr.topix.bean;

import org.json.JSONObject;

/**
 * Eine offene Kampagne (Serviceaktion) eines Fahrzeugs laut JLR Topix
 */
public class Campaign {

	private final String code;
	private final String description;
	private final String status;

	public Campaign(JSONObject json) {
		this.code = json.optString("code");
		this.description = json.optString("description");
		this.status = json.optString("status");
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getStatus() {
		return status;
	}
}
