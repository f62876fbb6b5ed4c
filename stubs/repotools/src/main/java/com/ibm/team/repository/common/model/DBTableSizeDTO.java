// Stand-in replacement of the repository's table-size data type: one database table's size figures.
package com.ibm.team.repository.common.model;

public class DBTableSizeDTO {

	private final String tableName;
	private final long rowCount;
	private final long dataSizeBytes;
	private final long indexSizeBytes;

	public DBTableSizeDTO(String tableName, long rowCount, long dataSizeBytes, long indexSizeBytes) {
		this.tableName = tableName;
		this.rowCount = rowCount;
		this.dataSizeBytes = dataSizeBytes;
		this.indexSizeBytes = indexSizeBytes;
	}

	public String getTableName() {
		return tableName;
	}

	public long getRowCount() {
		return rowCount;
	}

	public long getDataSizeBytes() {
		return dataSizeBytes;
	}

	public long getIndexSizeBytes() {
		return indexSizeBytes;
	}
}
