/*
 * Carries four string properties of a scenario instance: its name, its instance id, and a header
 * key and value, each with a getter and setter.
 */
package com.ibm.team.serviceability.mxbean.datacollection.util;

import com.ibm.juno.core.json.annotation.Json;

@Json
public class ScenarioInstanceBean {
	/**
	 * All fields stay null until set, so readers must handle null for any property that was never
	 * supplied.
	 */
	private String scenarioName;
	private String scenarioInstanceId;
	private String scenarioHeaderKey;
	private String scenarioHeaderValue;
	public String getScenarioName() {
		return scenarioName;
	}
	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}
	public String getScenarioInstanceId() {
		return scenarioInstanceId;
	}
	public void setScenarioInstanceId(String scenarioInstanceId) {
		this.scenarioInstanceId = scenarioInstanceId;
	}
	public String getScenarioHeaderKey() {
		return scenarioHeaderKey;
	}
	public void setScenarioHeaderKey(String scenarioHeaderKey) {
		this.scenarioHeaderKey = scenarioHeaderKey;
	}
	public String getScenarioHeaderValue() {
		return scenarioHeaderValue;
	}
	public void setScenarioHeaderValue(String scenarioHeaderValue) {
		this.scenarioHeaderValue = scenarioHeaderValue;
	}

}
