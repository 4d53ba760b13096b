/*
 * Holds one login session: its id, an optional employee, user, name, company code, login time and
 * a list of application sessions. parseLoginSessionInfo builds it from a JSON object and hands
 * nested employee and application-session objects to their own parsers. toJSON writes the same
 * keys back, with the login time as epoch milliseconds. A missing employee is written as JSON null
 * and only read when present and not null, so it round-trips as null.
 */
package de.bravania.shared.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginSessionDto extends AbstractJSONDtoObject {
	public static LoginSessionDto parseLoginSessionInfo(JSONObject jsonObject) {
		LoginSessionDto entity = new LoginSessionDto();
		entity.setSessionId(jsonObject.getInt("sessionId"));
		// Both checks are needed because toJSON writes JSONObject.NULL rather than leaving the key
		// out.
		if (jsonObject.has("employee") && !jsonObject.isNull("employee")) {
			entity.setEmployee(EmployeeDto.parseEmployee((JSONObject) jsonObject
					.getJSONObject("employee")));
		}
		entity.setUser(jsonObject.getString("user"));
		entity.setName(jsonObject.getString("name"));
		entity.setCompanyCode(jsonObject.getInt("companyCode"));
		// The value is epoch milliseconds, as written by toJSON through getTime.
		entity.setLoggedInSince(new Date(jsonObject.getLong("loggedInSince")));
		// Optional because toJSON leaves the key out when the list is empty or recursion is off.
		// Each element is parsed and appended in array order.
		if (jsonObject.has("applicationSessions")) {
			JSONArray applicationSessions = jsonObject
					.getJSONArray("applicationSessions");
			for (int i = 0; i < applicationSessions.length(); i++)
				entity.addApplicationSessionInfo(ApplicationSessionDto
						.parseApplicationSessionInfo(applicationSessions
								.getJSONObject(i)));
		}
		return entity;
	}

	private int sessionId;
	private EmployeeDto employee;
	private String user;
	private String name;
	private int companyCode;
	private Date loggedInSince;
	/**
	 * Starts empty and is never replaced. The getter returns this same list, so changes made by a
	 * caller change this object.
	 */
	private List<ApplicationSessionDto> applicationSessions = new ArrayList<ApplicationSessionDto>();

	/**
	 * @return the sessionId
	 */
	public int getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId
	 *            the sessionId to set
	 */
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the employee
	 */
	public EmployeeDto getEmployee() {
		return employee;
	}

	/**
	 * @param employee
	 *            the employee to set
	 */
	public void setEmployee(EmployeeDto employee) {
		this.employee = employee;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}



	/**
	 * @return the companyCode
	 */
	public int getCompanyCode() {
		return companyCode;
	}

	/**
	 * @param companyCode
	 *            the companyCode to set
	 */
	public void setCompanyCode(int companyCode) {
		this.companyCode = companyCode;
	}

	/**
	 * @return the loggedInSince
	 */
	public Date getLoggedInSince() {
		return loggedInSince;
	}

	/**
	 * @param loggedInSince
	 *            the loggedInSince to set
	 */
	public void setLoggedInSince(Date loggedInSince) {
		this.loggedInSince = loggedInSince;
	}

	public void addApplicationSessionInfo(ApplicationSessionDto applicationSessionInfo) {
		applicationSessions.add(applicationSessionInfo);
	}

	/**
	 * @return the applicationSessions
	 */
	public List<ApplicationSessionDto> getApplicationSessions() {
		return applicationSessions;
	}

	/**
	 * loggedInSince must be set before calling this, since getTime is called on it
	 * unconditionally.
	 */
	public JSONObject toJSON(boolean recursive) {
		JSONObject entity = new JSONObject();
		entity.put("sessionId", sessionId);
		if (employee != null)
			entity.put("employee", employee.toJSON());
		else
			entity.put("employee", JSONObject.NULL);
		entity.put("user", user);
		entity.put("name", name);
		entity.put("companyCode", companyCode);
		entity.put("loggedInSince", loggedInSince.getTime());
		// org.json's append creates the array on the first call and adds to it after that, e.g.
		// two sessions give an array of two objects. With no sessions the key is left out.
		if (recursive && applicationSessions.size() > 0)
			for (ApplicationSessionDto applicationSessionInfo : applicationSessions)
				entity.append("applicationSessions",
						applicationSessionInfo.toJSON());
		return entity;
	}

	/**
	 * Includes the application sessions by default.
	 */
	public JSONObject toJSON() {
		return toJSON(true);
	}
}
