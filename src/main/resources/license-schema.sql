
-- gray (trial) licences
CREATE TABLE IF NOT EXISTS t_lic_grayfeaturescheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_grayfeatureschemeobj (fentryid BIGINT PRIMARY KEY, fid BIGINT, fcloud VARCHAR(100), fbizapp VARCHAR(100), fbizobj VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_lic_grayfeature (fid BIGINT PRIMARY KEY, fschemenumber VARCHAR(100), fbegindate TIMESTAMP, fenddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_graylabel (fid BIGINT PRIMARY KEY, ftype VARCHAR(20), fnumber VARCHAR(100), fappnumber VARCHAR(100), fname VARCHAR(255), flabel VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_grayconfig (fid BIGINT PRIMARY KEY, fkey VARCHAR(100), fvalue VARCHAR(2000));

-- base licence entities
CREATE TABLE IF NOT EXISTS t_lic_license (fid BIGINT PRIMARY KEY, fprodinstcode VARCHAR(100), factivedate TIMESTAMP, fexpdate TIMESTAMP, fproductid VARCHAR(100), fprodid VARCHAR(36), fproductversion VARCHAR(100), fsoftwarename VARCHAR(255), ftype VARCHAR(50), fproduct VARCHAR(255), fproductno VARCHAR(100), fsoftwarecode VARCHAR(100), findustry VARCHAR(100), fscenetype VARCHAR(50), fmodeltype INT, fistemplic CHAR(1), fshowwatermark CHAR(1), fctrlamountignoretime CHAR(1));
CREATE TABLE IF NOT EXISTS t_lic_licensedetail (fentryid BIGINT PRIMARY KEY, fid BIGINT, fgroupid BIGINT, ftotalcount INT DEFAULT 0, fassignedcount INT DEFAULT 0, fremaincount INT DEFAULT 0, fbegindate TIMESTAMP, fenddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_group (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), ftype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_lic_group_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_isvprod (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fprodname VARCHAR(255), fproducttag VARCHAR(100), fisv VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_lic_isvprod_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_userlicensegroup (fid BIGINT PRIMARY KEY, fuserid BIGINT, fgroupid BIGINT, forgid BIGINT, fstatus VARCHAR(10), fsyncstatus VARCHAR(10), fsynclogid BIGINT, fassigntime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_usergroupdif (fid BIGINT PRIMARY KEY, fuserid BIGINT, fuid BIGINT);
CREATE TABLE IF NOT EXISTS t_lic_userbitmapindex (fid BIGINT PRIMARY KEY, fbitmapindex INT);
CREATE TABLE IF NOT EXISTS t_lic_legalassign (fid BIGINT PRIMARY KEY, fgroupid BIGINT, forgid BIGINT, fassignednum INT DEFAULT 0, fusednum INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_lic_reguserlog (fid BIGINT PRIMARY KEY, fopname VARCHAR(255), fopdescription VARCHAR, foptime TIMESTAMP, fuserid BIGINT);
CREATE TABLE IF NOT EXISTS t_lic_licensesynclog (fid BIGINT PRIMARY KEY, foperation VARCHAR(255), fdescription VARCHAR, foperatedate TIMESTAMP, foperatorid BIGINT, fsuccess CHAR(1), fcompare VARCHAR);
CREATE TABLE IF NOT EXISTS t_lic_licensesyncdetail (fid BIGINT PRIMARY KEY, ftaskid BIGINT, fuser VARCHAR(255), fphone VARCHAR(50), femail VARCHAR(255), fsuccess CHAR(1), freason VARCHAR, foperation VARCHAR(255), fdescription VARCHAR, flogtype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_lic_assignlog (fid BIGINT PRIMARY KEY, fopuserid BIGINT, foptime TIMESTAMP, fassignuserid BIGINT, fgroupid BIGINT, fstatus CHAR(1), fdescription VARCHAR, foperate VARCHAR(100), foperatetype VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_lic_licchecklog (fid BIGINT PRIMARY KEY, ftraceid VARCHAR(100), fchecktime TIMESTAMP, fuserid BIGINT, fbizappid VARCHAR(36), fbizobjectid VARCHAR(36), fcancelmessage VARCHAR);
CREATE TABLE IF NOT EXISTS t_lic_licchecklogentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fmessage VARCHAR, flevel VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_lic_appgroup (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(36), flicgroupid BIGINT);
CREATE TABLE IF NOT EXISTS t_lic_appwhitelist (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_lic_standdevconfig (fid BIGINT PRIMARY KEY, fbizobjectid VARCHAR(36), fstatus VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_lic_licensegroupctrl (fid BIGINT PRIMARY KEY, fgroupid BIGINT, fbizappid VARCHAR(36), fbizobjectid VARCHAR(36), flatestversion CHAR(1) DEFAULT '0', fmodule VARCHAR(100));

-- licence data: the modules of a licence with their periods, the module names
CREATE TABLE IF NOT EXISTS t_lic_licensemodule (fentryid BIGINT PRIMARY KEY, fid BIGINT, fmodule VARCHAR(100), fbegindate TIMESTAMP, fenddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_module (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_lic_module_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));

-- assignment: high-availability user-group bitmaps, one row per set bit
CREATE TABLE IF NOT EXISTS t_lic_usergroupbitmap (fid BIGINT PRIMARY KEY, fgroupid BIGINT, fbitindex INT);
