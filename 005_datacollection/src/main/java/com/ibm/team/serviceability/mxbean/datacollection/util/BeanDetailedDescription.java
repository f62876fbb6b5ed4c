package com.ibm.team.serviceability.mxbean.datacollection.util;

import java.util.Map;

/**
 * One MBean as the server describes it: its object name, where it runs and its attributes by name.
 * Every field stays null until set.
 */
public class BeanDetailedDescription {
	private String objectName;
	private String hostName;
	private String contextRoot;
	private String nodeId;
	private Map<String, Object> attrMap;

	public String getObjectName() {
		return objectName;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getContextRoot() {
		return contextRoot;
	}
	public void setContextRoot(String contextRoot) {
		this.contextRoot = contextRoot;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public Map<String, Object> getAttrMap() {
		return attrMap;
	}
	public void setAttrMap(Map<String, Object> attrMap) {
		this.attrMap = attrMap;
	}
}
