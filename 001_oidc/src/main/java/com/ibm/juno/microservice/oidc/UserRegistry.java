package com.ibm.juno.microservice.oidc;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.ini.ConfigFile;
import com.ibm.juno.core.parser.ParseException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/*
 * Attempts to retrieve user registry configuration values from the configuration file.
 */
public class UserRegistry {
	
	//Configuration file keys
	public static final String USER_REGISTRY_SECTION = "UserRegistry";
	public static final String GROUP_ROLES_MAPPING = "group_roles_mapping";
	public static final String BASE_GROUP_DN = "base_group_DN";
	public static final String GROUP_NAME_PROPERTY = "group_name_property";
	/**
	 * Used for the default mapping, where each group maps to a role of the same name.
	 */
	public static final String JAZZ_GROUPS[] = {"JazzAdmins", "JazzUsers", "JazzProjectAdmins", "JazzGuests", "JazzDebug"};

	/**
	 * Stays null unless both base_group_DN and group_name_property are non-empty.
	 * isUserRegistryConfigured and callers of getGroupRolesMapping depend on this.
	 */
	private Map<String, String[]> groupRolesMapping = null;

	/**
	 * Create a new instance using the information from the configuration file.
	 * 
	 * If the BASE_GROUP_DN or GROUP_NAME_PROPERTY values are missing, the service
	 * has not been configured to use an OIDC user registry. Do not
	 * configure the OIDC user registry.
	 * 
	 * If there is no GROUP_ROLES_MAPPING key, configure default mappings. Log a warning.
	 * 
	 * @param cf A configuration file instance where the USER_REGISTRY_SECTION values are stored.
	 */
	public UserRegistry(ConfigFile cf) {
		
		// If missing the OIDC user registry portion of the configuration file, return silently 
		String baseGroupDn = cf.getString(USER_REGISTRY_SECTION + "/" + BASE_GROUP_DN, "");
		
		// The base DN and the group name property are both required. If either is missing, no
		// mapping is built and no warning is logged.
		if (baseGroupDn.isEmpty()) {
			// Can't configure OIDC without a base_group_DN. The missing value
			// implies that the developer did not choose to configure the OIDC user
			// registry.
			return;
		}
		
		String groupNameProperty = cf.getString(USER_REGISTRY_SECTION + "/" + GROUP_NAME_PROPERTY, "");
		if (groupNameProperty.isEmpty()) {
			// Can't configure OIDC without a group name property. The missing value
			// implies that the developer did not choose to configure the OIDC user
			// registry.
			return;
		}

		// Start building the authorization lookup table. The key is the DN of the group.
		// The values are the roles associated with group.
		
		// Make a new empty group roles mapping
		groupRolesMapping = new HashMap<String, String []>();		

		ObjectMap mapJson;
		try {
			// A parse failure is treated the same as a missing key, so a malformed mapping falls
			// back to the defaults with a warning.
			mapJson = cf.getObject(ObjectMap.class, USER_REGISTRY_SECTION + "/" + GROUP_ROLES_MAPPING);
		} catch (ParseException e) {
			mapJson = null;
		}

		if (mapJson != null){	
			// Expecting the mapping specified as group=roleList key value
			// mapping pairs in the "group_roles_mapping" section of the user
			// registry section
			Iterator<Map.Entry<String, Object>> iterator = mapJson.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				// The key is the full group DN. For example, property "cn", entry
				// admins=JazzAdmins,JazzUsers and base "ou=groups,dc=example" give
				// "cn=admins,ou=groups,dc=example" mapped to ["JazzAdmins", "JazzUsers"]. Split
				// does not trim, so a space after a comma stays in the role name.
				groupRolesMapping.put(String.format("%s=%s,%s", groupNameProperty, entry.getKey(), baseGroupDn), entry.getValue().toString().split(","));
			}				
		} else {
			// Map the jazz groups by default
			for (String group : UserRegistry.JAZZ_GROUPS) {
				// For example, "cn=JazzAdmins,ou=groups,dc=example" maps to ["JazzAdmins"].
				groupRolesMapping.put(String.format("%s=%s,%s", groupNameProperty, group, baseGroupDn), new String[] {group});
			}
			Logger.getLogger(UserRegistry.class.getName()).warning(MessageFormat.format("The {0} property is missing or not formatted properly.  " + 
					"The microservice will attempt to authenticate with the default group mappings.", USER_REGISTRY_SECTION + "/" + GROUP_ROLES_MAPPING));

		}
	}
	
	/**
	 * Return the mapping generated from the user registry configuration.
	 * @return the group roles mapping table
	 */
	public Map<String, String[]> getGroupRolesMapping() {
		return groupRolesMapping;
	}

	/**
	 * Return true if the user registry was configured.
	 * @return true if both base_group_DN and group_name_property are set.
	 */
	public boolean isUserRegistryConfigured() {
		// True only when both required values were non-empty, even if the mapping came from the
		// defaults.
		return groupRolesMapping != null;
	}
}
