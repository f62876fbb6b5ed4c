// Stand-in replacement of the repository's table-size formatter: a padded text table of the rows.
package com.ibm.team.repository.common.internal.util;

import java.util.Locale;

import com.ibm.team.repository.common.model.DBTableSizeDTO;

public final class DBTableSizeStringBuilder {

	private static final String[] HEADER = { "Table", "Rows", "Data size", "Index size", "Total size" };

	private DBTableSizeStringBuilder() {
	}

	/** Header, separator, one line per row in array order and a totals line; lines joined by \n. */
	public static String buildTableString(DBTableSizeDTO[] rows) {
		int n = rows == null ? 0 : rows.length;
		String[][] cells = new String[n + 1][];
		long totalRows = 0, totalData = 0, totalIndex = 0;
		for (int i = 0; i < n; i++) {
			DBTableSizeDTO r = rows[i];
			cells[i] = line(r.getTableName(), r.getRowCount(), r.getDataSizeBytes(), r.getIndexSizeBytes());
			totalRows += r.getRowCount();
			totalData += r.getDataSizeBytes();
			totalIndex += r.getIndexSizeBytes();
		}
		cells[n] = line(n + (n == 1 ? " table" : " tables"), totalRows, totalData, totalIndex);
		int[] width = new int[HEADER.length];
		for (int c = 0; c < HEADER.length; c++) {
			width[c] = HEADER[c].length();
			for (String[] line : cells) {
				width[c] = Math.max(width[c], line[c].length());
			}
		}
		StringBuilder sb = new StringBuilder();
		append(sb, HEADER, width);
		StringBuilder rule = new StringBuilder();
		for (int c = 0; c < width.length; c++) {
			rule.append(c == 0 ? "" : "-+-").append(repeat('-', width[c]));
		}
		sb.append('\n').append(rule);
		for (int i = 0; i < n; i++) {
			append(sb.append('\n'), cells[i], width);
		}
		sb.append('\n').append(rule).append('\n');
		append(sb, cells[n], width);
		return sb.toString();
	}

	private static String[] line(String name, long rowCount, long data, long index) {
		return new String[] { String.valueOf(name), String.format(Locale.ROOT, "%,d", rowCount), size(data), size(index),
				size(data + index) };
	}

	/** Bytes in B, KB, MB, GB or TB (1024 steps), one decimal above bytes. */
	private static String size(long bytes) {
		String[] units = { "KB", "MB", "GB", "TB" };
		if (bytes < 1024) {
			return bytes + " B";
		}
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
	}

	private static void append(StringBuilder sb, String[] line, int[] width) {
		for (int c = 0; c < line.length; c++) {
			String pad = repeat(' ', width[c] - line[c].length());
			// the name column is left-aligned, the figures right-aligned
			sb.append(c == 0 ? "" : " | ").append(c == 0 ? line[c] + pad : pad + line[c]);
		}
	}

	private static String repeat(char ch, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(ch);
		}
		return sb.toString();
	}
}
