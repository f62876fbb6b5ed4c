// Stand-in replacement of the outside library class com.ibm.juno.core.ini.ConfigFile: an INI-style configuration.
package com.ibm.juno.core.ini;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.parser.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An INI-style configuration held in memory: {@code [Section]} lines, {@code key = value} lines split at the first
 * '=' (key and value trimmed, values kept raw: they may hold ':', '=' and ','), and whole-line comments starting
 * with '#' or ';'. Keys before the first section are in the top section. Keys are read as "Section/key", split at
 * the first '/'; a key without '/' is in the top section. Changes stay in memory.
 */
public class ConfigFile {

	private final Map<String,ObjectMap> sections = new LinkedHashMap<String,ObjectMap>();

	/**
	 * Reads a configuration from a UTF-8 file.
	 * @param file The file.
	 * @throws IOException If it cannot be read.
	 */
	public ConfigFile(File file) throws IOException {
		this(new FileInputStream(file));
	}

	/**
	 * Reads a configuration from a UTF-8 resource, such as a class path resource.
	 * @param url The resource.
	 * @throws IOException If it cannot be read.
	 */
	public ConfigFile(URL url) throws IOException {
		this(url.openStream());
	}

	private ConfigFile(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			ObjectMap section = section("", true);
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
					continue;
				int i = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]"))
					section = section(line.substring(1, line.length() - 1).trim(), true);
				else if (i >= 0)
					section.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		} finally {
			r.close();
		}
	}

	private ObjectMap section(String name, boolean create) {
		ObjectMap m = sections.get(name);
		if (m == null && create)
			sections.put(name, m = new ObjectMap());
		return m;
	}

	private Object value(String key) {
		int i = key.indexOf('/');
		ObjectMap m = section(i < 0 ? "" : key.substring(0, i), false);
		return m == null ? null : m.get(key.substring(i + 1));
	}

	/**
	 * @return The value, or null if the key or its section is missing.
	 */
	public String getString(String key) {
		Object v = value(key);
		return v == null ? null : v.toString();
	}

	/**
	 * @param def The value returned when the key or its section is missing.
	 * @return The value.
	 */
	public String getString(String key, String def) {
		String v = getString(key);
		return v == null ? def : v;
	}

	/**
	 * @return The value as an int; 0 if the key is missing or empty.
	 * @throws NumberFormatException If the value is not a number.
	 */
	public int getInt(String key) {
		String v = getString(key);
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	/**
	 * @return The comma-separated parts of the value, trimmed, without empty parts; empty if the key is missing.
	 */
	public String[] getStringArray(String key) {
		List<String> l = new ArrayList<String>();
		String v = getString(key);
		if (v != null)
			for (String s : v.split(","))
				if (!s.trim().isEmpty())
					l.add(s.trim());
		return l.toArray(new String[l.size()]);
	}

	/**
	 * @return The value parsed as (lax) JSON into the type, such as {@code {admins:'JazzAdmins,JazzUsers'}} into an
	 * ObjectMap; null if the key is missing or empty.
	 * @throws ParseException If the value is not JSON of that type.
	 */
	public <T> T getObject(Class<T> type, String key) throws ParseException {
		String v = getString(key);
		return v == null || v.isEmpty() ? null : JsonParser.DEFAULT.parse(v, type);
	}

	/**
	 * @param section The section name ("" for the top section).
	 * @return The section itself (keys to raw String values, in file order), or null if it is missing.
	 */
	public ObjectMap getSectionMap(String section) {
		return section(section, false);
	}

	/** Removes a section and its keys. */
	public void removeSection(String section) {
		sections.remove(section);
	}

	/**
	 * Sets a value, creating the section if it is missing.
	 * @param section The section name ("" for the top section).
	 * @param value The value, stored as its string form (null stays null).
	 * @param encoded Whether the value is to be stored encoded; this configuration is never written, so it changes nothing.
	 */
	public void put(String section, String key, Object value, boolean encoded) {
		section(section, true).put(key, value == null ? null : value.toString());
	}
}
