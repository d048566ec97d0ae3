-- Stand-in for the report server's own database (not its schema): the roles of each tenant and
-- the users who hold them. A role keeps its users when it is renamed; it can't be deleted while a
-- user still holds it.
create table jirole (
  rolename varchar(100) not null, tenantid varchar(100), externallydefined boolean not null,
  unique (rolename, tenantid)
);
create table jiuserrole (
  username varchar(100) not null, rolename varchar(100) not null, tenantid varchar(100),
  foreign key (rolename, tenantid) references jirole (rolename, tenantid) on update cascade
);

insert into jirole values
  ('ROLE_ADMINISTRATOR', null, false),
  ('ROLE_USER', 'organization_1', false),
  ('ROLE_DESIGNER', 'organization_1', false),
  -- BizFlow office 0000000012 under its old name
  ('ROLE_R_D_0000000012', 'organization_1', true),
  -- a BizFlow office that no longer exists, in this tenant and in another one
  ('ROLE_MARKETING_0000000019', 'organization_1', true),
  ('ROLE_MARKETING_0000000019', 'organization_2', true);

insert into jiuserrole values
  ('jasperadmin', 'ROLE_ADMINISTRATOR', null),
  ('jdoe', 'ROLE_USER', 'organization_1'),
  ('jdoe', 'ROLE_MARKETING_0000000019', 'organization_1'),
  ('rsmith', 'ROLE_R_D_0000000012', 'organization_1'),
  ('kim', 'ROLE_MARKETING_0000000019', 'organization_2');
