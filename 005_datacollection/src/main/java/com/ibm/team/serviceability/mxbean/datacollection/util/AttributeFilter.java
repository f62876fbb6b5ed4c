package com.ibm.team.serviceability.mxbean.datacollection.util;

import java.util.Arrays;
import java.util.List;

/**
 * One attribute condition of a domain filter, posted to the server as part of {@link DomainFilter}.
 * A [AttributeConditions] entry reads "attributeName,subAttributeName,operator,value"; the sub-attribute
 * (a key of a composite attribute) and the value may be empty.
 */
public class AttributeFilter {
	private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<", "<=", ">", ">=");

	private String attributeName;
	private String subAttributeName;
	private String operator;
	private String value;

	/**
	 * @throws IllegalArgumentException when a part is missing, the attribute name is empty or the operator is unknown
	 */
	public AttributeFilter(String attributeName, String subAttributeName, String value, String operator) {
		if (attributeName == null || subAttributeName == null || value == null || operator == null)
			throw new IllegalArgumentException("A condition needs four parts: attributeName,subAttributeName,operator,value");
		if (attributeName.isEmpty())
			throw new IllegalArgumentException("The attribute name is empty");
		if (!OPERATORS.contains(operator))
			throw new IllegalArgumentException("Unknown operator '" + operator + "', expected one of " + OPERATORS);
		this.attributeName = attributeName;
		this.subAttributeName = subAttributeName;
		this.value = value;
		this.operator = operator;
	}

	public String getAttributeName() {
		return attributeName;
	}
	public String getSubAttributeName() {
		return subAttributeName;
	}
	public String getOperator() {
		return operator;
	}
	public String getValue() {
		return value;
	}
	@Override
	public String toString() {
		return "AttributeFilter [attributeName=" + attributeName + ", subAttributeName=" + subAttributeName
				+ ", operator=" + operator + ", value=" + value + "]";
	}
}
