/*
 * Stand-in for the report server's multi-tenant user and role service. Roles and the users who
 * hold them live in the report server's own database (an H2 in-memory one here, see
 * jasperserver-db.sql), so they take part in its transactions. Names passed as roleName are
 * tenant-qualified: the role name, the configured separator and the tenant ID.
 */
package com.jaspersoft.jasperserver.multipleTenancy;

import com.jaspersoft.jasperserver.api.common.domain.ExecutionContext;
import com.jaspersoft.jasperserver.api.metadata.user.domain.Role;
import com.jaspersoft.jasperserver.api.metadata.user.domain.User;
import com.jaspersoft.jasperserver.api.metadata.user.service.UserAuthorityService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class MTUserAuthorityService implements UserAuthorityService {

	private JdbcTemplate jdbcTemplate;
	private MultiTenancyConfiguration multiTenancyConfiguration;

	private final RowMapper<Role> roleRow = new RowMapper<Role>() {
		public Role mapRow(ResultSet rs, int rowNum) throws SQLException {
			Role role = new Role();
			role.setRoleName(rs.getString("rolename"));
			role.setTenantId(rs.getString("tenantid"));
			role.setExternallyDefined(rs.getBoolean("externallydefined"));
			return role;
		}
	};

	private final RowMapper<User> userRow = new RowMapper<User>() {
		public User mapRow(ResultSet rs, int rowNum) throws SQLException {
			User user = new User();
			user.setUsername(rs.getString("username"));
			return user;
		}
	};

	public List getRoles(ExecutionContext context, Object filterCriteria) {
		return jdbcTemplate.query("select * from jirole order by tenantid, rolename", roleRow);
	}

	/** The role of this name in this tenant, or null when there is none. */
	public Role getRole(ExecutionContext context, String roleName, String tenantId) {
		List<Role> roles = jdbcTemplate.query("select * from jirole where rolename = ? and tenantid is not distinct from ?",
				roleRow, roleName, tenantId);
		return roles.isEmpty() ? null : roles.get(0);
	}

	public Role newRole(ExecutionContext context) {
		return new Role();
	}

	/** Saves the role: updates the one of the same name and tenant, or adds it. */
	public void putRole(ExecutionContext context, Role role) {
		if (jdbcTemplate.update("update jirole set externallydefined = ? where rolename = ? and tenantid is not distinct from ?",
				role.isExternallyDefined(), role.getRoleName(), role.getTenantId()) == 0) {
			jdbcTemplate.update("insert into jirole (rolename, tenantid, externallydefined) values (?, ?, ?)",
					role.getRoleName(), role.getTenantId(), role.isExternallyDefined());
		}
	}

	/**
	 * Gives the named role the name and flag of roleDetails; its users keep it under the new name.
	 * An unknown name is refused.
	 */
	public void updateRole(ExecutionContext context, String roleName, Role roleDetails) {
		String[] name = splitQualifiedName(roleName);
		if (jdbcTemplate.update("update jirole set rolename = ?, externallydefined = ? where rolename = ? and tenantid is not distinct from ?",
				roleDetails.getRoleName(), roleDetails.isExternallyDefined(), name[0], name[1]) == 0) {
			throw new IllegalArgumentException("No role " + roleName);
		}
	}

	public List getUsersInRole(ExecutionContext context, String roleName) {
		String[] name = splitQualifiedName(roleName);
		return jdbcTemplate.query("select username from jiuserrole where rolename = ? and tenantid is not distinct from ?",
				userRow, name[0], name[1]);
	}

	/** Takes the role away from the user. */
	public void removeRole(ExecutionContext context, User user, Role role) {
		jdbcTemplate.update("delete from jiuserrole where username = ? and rolename = ? and tenantid is not distinct from ?",
				user.getUsername(), role.getRoleName(), role.getTenantId());
	}

	/** Deletes the role; the database refuses while a user still holds it. An unknown name is refused. */
	public void deleteRole(ExecutionContext context, String roleName) {
		String[] name = splitQualifiedName(roleName);
		if (jdbcTemplate.update("delete from jirole where rolename = ? and tenantid is not distinct from ?", name[0], name[1]) == 0) {
			throw new IllegalArgumentException("No role " + roleName);
		}
	}

	private String[] splitQualifiedName(String qualifiedName) {
		String separator = multiTenancyConfiguration.getQualifiedNameSeparator();
		int at = qualifiedName.lastIndexOf(separator);
		if (at < 0) {
			return new String[] {qualifiedName, null};
		}
		return new String[] {qualifiedName.substring(0, at), qualifiedName.substring(at + separator.length())};
	}

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
		this.multiTenancyConfiguration = multiTenancyConfiguration;
	}
}
