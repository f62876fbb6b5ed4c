/*
 * Checks how UserRegistry reads the [UserRegistry] section of a ConfigFile. Group keys are full
 * DNs built from group_name_property, the group name and base_group_DN. Without a
 * group_roles_mapping, one default entry per JAZZ_GROUPS name is used. Without both DN properties
 * the registry is not configured.
 */
package com.ibm.juno.microservice.oidc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.juno.core.ini.ConfigFile;

public class UserRegistryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UserRegistry registry(String section) throws Exception {
		File f = folder.newFile();
		// The section header is added here, so each test passes only the section's key lines.
		Files.write(f.toPath(), ("[UserRegistry]\n" + section).getBytes(StandardCharsets.UTF_8));
		return new UserRegistry(new ConfigFile(f));
	}

	@Test
	public void groupRolesMappingFromTheConfigFile() throws Exception {
		String base = "base_group_DN = ou=groups,dc=example\ngroup_name_property = cn\n";
		Map<String, String[]> m = registry(base + "group_roles_mapping = {admins:'JazzAdmins,JazzUsers'}\n").getGroupRolesMapping();
		assertEquals(1, m.size());
		// "admins" becomes "cn=admins,ou=groups,dc=example" (property=name, then base DN), and the
		// quoted role list is split on its comma.
		assertArrayEquals(new String[] { "JazzAdmins", "JazzUsers" }, m.get("cn=admins,ou=groups,dc=example"));

		UserRegistry defaults = registry(base);
		assertTrue(defaults.isUserRegistryConfigured());
		assertEquals(UserRegistry.JAZZ_GROUPS.length, defaults.getGroupRolesMapping().size());
		// A default group maps to the role of the same name, here JazzDebug.
		assertArrayEquals(new String[] { "JazzDebug" }, defaults.getGroupRolesMapping().get("cn=JazzDebug,ou=groups,dc=example"));

		// Both base_group_DN and group_name_property are needed; either one alone is not enough.
		assertFalse(registry("group_name_property = cn\n").isUserRegistryConfigured());
		assertFalse(registry("base_group_DN = ou=groups,dc=example\n").isUserRegistryConfigured());
		assertNull(registry("").getGroupRolesMapping());
	}
}
