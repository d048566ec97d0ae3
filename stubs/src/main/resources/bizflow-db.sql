-- Stand-in for BizFlow's database (not BizFlow's schema): only the tables, view and columns that
-- the plug-in's SQL reads. H2 runs it on every new connection (INIT in the JDBC URL), so each
-- table is made, with its data, only when it is missing.
-- Member IDs are 10 characters. Passwords are stored as com.hs.bf.hwsa.HWUtil digests:
-- designer/designer1, reporter/reporter1, nolicense/nolicense1, suspended/suspended1,
-- administrator/admin1 (the same accounts as bizflow-server-accounts.properties).

-- type: U user, D office, A authority group; state: N normal, L locked
create table if not exists member (
  memberid varchar(10) primary key, name varchar(100), loginid varchar(30), passwd varchar(64),
  type char(1), state char(1), inherittype char(1), deptid varchar(10)
) as select * from (values
  ('HO00000001', 'Head Office', null, null, 'D', 'N', 'N', null),
  ('0000000011', 'Sales', null, null, 'D', 'N', 'N', 'HO00000001'),
  ('0000000012', 'Research & Development', null, null, 'D', 'N', 'N', 'HO00000001'),
  ('0000000013', 'Support, East', null, null, 'D', 'N', 'N', 'HO00000001'),
  ('0000000014', 'Sales Korea', null, null, 'D', 'N', 'N', '0000000011'),
  ('AUTHGRP001', 'Report Designers', null, null, 'A', 'N', 'N', null),
  ('AUTHGRP002', 'Report Users', null, null, 'A', 'N', 'N', null),
  ('0000000101', 'Dana Designer', 'designer', '37e23d581ef62929b5f592f87bee523c10a384d09e08e3c67baf4c15bd42c879', 'U', 'N', 'P', '0000000011'),
  ('0000000102', 'Ray Reporter', 'reporter', '32eda60e0011195ac75215dac26dc3b3c184261850aee3fd177df89225f88ba7', 'U', 'N', 'P', '0000000013'),
  ('0000000103', 'Nick Nolicense', 'nolicense', '5a6c7a53d90d5d96b765ed55e63bae7231ba5a7f49cda31b79982566e8254bcf', 'U', 'N', 'P', '0000000011'),
  ('0000000104', 'Sam Suspended', 'suspended', '2fcb6425e86dba532962aeca7ee27847be24790d9de13db0952b07455476b863', 'U', 'L', 'P', '0000000014'),
  ('9999999999', 'Administrator', 'administrator', '25f43b1486ad95a1398e3eeb3d83bc4010015fcc9bedb35b432e00298d5021f7', 'U', 'N', 'P', 'HO00000001')
);

-- every ancestor of an office, itself included; memberpath is the office's own path
create table if not exists parentmember (
  memberid varchar(10), parentid varchar(10), memberpath varchar(500), usrinherit char(1)
) as select * from (values
  ('HO00000001', 'HO00000001', '/Head Office', 'T'),
  ('0000000011', '0000000011', '/Head Office/Sales', 'T'),
  ('0000000011', 'HO00000001', '/Head Office/Sales', 'T'),
  ('0000000012', '0000000012', '/Head Office/Research & Development', 'T'),
  ('0000000012', 'HO00000001', '/Head Office/Research & Development', 'T'),
  ('0000000013', '0000000013', '/Head Office/Support, East', 'T'),
  ('0000000013', 'HO00000001', '/Head Office/Support, East', 'T'),
  ('0000000014', '0000000014', '/Head Office/Sales/Sales Korea', 'T'),
  ('0000000014', '0000000011', '/Head Office/Sales/Sales Korea', 'T'),
  ('0000000014', 'HO00000001', '/Head Office/Sales/Sales Korea', 'T')
);

-- participation: users in offices, authority groups and licence groups; authority groups in
-- licence groups (prtcptype A)
create table if not exists usrgrpprtcp (
  usrgrpid varchar(10), prtcp varchar(10), prtcptype char(1)
) as select * from (values
  ('0000000011', '0000000101', 'U'),
  ('0000000012', '0000000101', 'U'),
  ('0000000013', '0000000102', 'U'),
  ('0000000011', '0000000103', 'U'),
  ('0000000014', '0000000104', 'U'),
  ('HO00000001', '9999999999', 'U'),
  ('AUTHGRP001', '0000000101', 'U'),
  ('AUTHGRP001', '0000000104', 'U'),
  ('AUTHGRP002', '0000000102', 'U'),
  ('licsgrp006', 'AUTHGRP001', 'A'),
  ('licsgrp003', 'AUTHGRP001', 'A'),
  ('licsgrp007', 'AUTHGRP002', 'A'),
  ('licsgrp004', 'AUTHGRP002', 'A'),
  ('licsgrp006', '0000000101', 'U'),
  ('licsgrp003', '0000000101', 'U'),
  ('licsgrp006', '0000000104', 'U'),
  ('licsgrp003', '0000000104', 'U'),
  ('licsgrp007', '0000000102', 'U'),
  ('licsgrp004', '0000000102', 'U')
);

create view if not exists vusrgrpprtcp as select usrgrpid, prtcp from usrgrpprtcp;

-- authority groups on function folders: 137 report repository management, 138 report view
create table if not exists fldrmemberlist (
  fldrid int, memberid varchar(10), type char(1)
) as select * from (values
  (137, 'AUTHGRP001', 'A'),
  (138, 'AUTHGRP002', 'A')
);
