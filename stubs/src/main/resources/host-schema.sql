-- Host tables of the platform stand-in (users, form metadata...), created on first use of the database.
-- users: flags are '1'/'0'
CREATE TABLE IF NOT EXISTS t_bos_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fusername VARCHAR(100), fuid BIGINT, fphone VARCHAR(50), femail VARCHAR(255), fbirthday TIMESTAMP, fgender VARCHAR(10), fusertype VARCHAR(100), fenable CHAR(1) DEFAULT '1', fisregisted CHAR(1) DEFAULT '0', fisforbidden CHAR(1) DEFAULT '0', fisactived CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_bos_user_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
-- form metadata
CREATE TABLE IF NOT EXISTS t_bos_formmeta (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fisv VARCHAR(100), finheritpath VARCHAR(1000), fbizappid VARCHAR(36), fmodeltype VARCHAR(50), fentityid VARCHAR(100), fiscustomform CHAR(1) DEFAULT '0', fisnocode CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_bos_metasign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fsign VARCHAR(1000));
-- apps, menus, parameters, orgs, admin-charge orgs, gray groups, SMS sends
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fisv VARCHAR(100), fhomenum VARCHAR(100), fisalluserapp CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_meta_appmenu (fid VARCHAR(36) PRIMARY KEY, fbizappid VARCHAR(36), fformid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bas_publicparameter (fid BIGINT PRIMARY KEY, fkey VARCHAR(100), fvalue VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_bas_appparameter (fid BIGINT PRIMARY KEY, fappid VARCHAR(36), fviewtype VARCHAR(36), forgid BIGINT DEFAULT 0, factbookid BIGINT DEFAULT 0, fkey VARCHAR(100), fvalue VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fparentid BIGINT DEFAULT 0, fiscorporate CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_perm_adminchargeorg (fid BIGINT PRIMARY KEY, fuserid BIGINT, forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_gray_userappgroup (fid BIGINT PRIMARY KEY, fuserid VARCHAR(36), faccountid VARCHAR(36), fappid VARCHAR(36), fappgroup VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_gray_metainfo (fid BIGINT PRIMARY KEY, fappgroup VARCHAR(100), fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_msg_smssend (fid BIGINT PRIMARY KEY, fsuccess CHAR(1) DEFAULT '0');
