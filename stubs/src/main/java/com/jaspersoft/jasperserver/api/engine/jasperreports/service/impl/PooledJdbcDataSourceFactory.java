/*
 * Stand-in for the report server's pooled JDBC data source factory; commons-dbcp2 does the pooling.
 */
package com.jaspersoft.jasperserver.api.engine.jasperreports.service.impl;

import org.apache.commons.dbcp2.BasicDataSource;

public class PooledJdbcDataSourceFactory {

	public PooledDataSource createPooledDataSource(String driverClass, String url, String username, String password) {
		BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName(driverClass);
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
		return new PooledDataSource(dataSource);
	}
}
