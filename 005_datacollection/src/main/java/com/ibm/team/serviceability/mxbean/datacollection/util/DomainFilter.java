/*
 * Holds a named filter made of a first-level attribute string, a list of attribute conditions and
 * a list of conjunction strings. The values are exposed both as public fields and through getters
 * and setters.
 */
package com.ibm.team.serviceability.mxbean.datacollection.util;

import java.util.List;

public class DomainFilter {
	public String name;
	public String firstLevelAttrs;
	public List<AttributeFilter> conditions;
	public List<String> conjunctions;
	
	/**
	 * Stores the given lists by reference, so later changes made to them through other references
	 * show through this filter.
	 */
	public DomainFilter(String name, String firstLevelAttrs, List<AttributeFilter> conditions, List<String> conjunctions) {
		this.name = name;
		this.firstLevelAttrs = firstLevelAttrs;
		this.conditions = conditions;
		this.conjunctions = conjunctions;
	}
	
	/**
	 * The no-argument constructor leaves every field null.
	 */
	public DomainFilter() {
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFirstLevelAttrs() {
		return firstLevelAttrs;
	}
	public void setFirstLevelAttrs(String firstLevelAttrs) {
		this.firstLevelAttrs = firstLevelAttrs;
	}
	public List<AttributeFilter> getConditions() {
		return conditions;
	}
	public void setConditions(List<AttributeFilter> conditions) {
		this.conditions = conditions;
	}
	public List<String> getConjunctions() {
		return conjunctions;
	}
	public void setConjunctions(List<String> conjunctions) {
		this.conjunctions = conjunctions;
	};
	@Override
	public String toString() {
		return "DomainFilter [name=" + name + ", firstLevelAttrs="
				+ firstLevelAttrs + ", conditions=" + conditions
				+ ", conjunctions=" + conjunctions + "]";
	}
}
