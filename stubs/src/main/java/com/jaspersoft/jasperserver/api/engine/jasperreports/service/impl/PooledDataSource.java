/*
 * Stand-in for the report server's PooledDataSource: a pool made by PooledJdbcDataSourceFactory.
 */
package com.jaspersoft.jasperserver.api.engine.jasperreports.service.impl;

import javax.sql.DataSource;

public class PooledDataSource {

	private final DataSource dataSource;

	public PooledDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
