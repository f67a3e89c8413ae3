-- Tables of the host stand-ins (not the project's own): the CA service's signatures and schemes.
CREATE TABLE IF NOT EXISTS t_host_casign (
    fformid VARCHAR(100) NOT NULL,
    fdataid BIGINT NOT NULL,
    fdata LONGTEXT NOT NULL,
    fsignature TEXT NOT NULL,
    fpublickey TEXT NOT NULL,
    falgorithm VARCHAR(50) NOT NULL DEFAULT 'SHA256withRSA',
    fsigner VARCHAR(100),
    PRIMARY KEY (fformid, fdataid)
);
CREATE TABLE IF NOT EXISTS t_host_casignscheme (
    forgid VARCHAR(50) NOT NULL,
    fformid VARCHAR(100) NOT NULL,
    fnumber VARCHAR(100) NOT NULL,
    falgorithm VARCHAR(50) NOT NULL,
    PRIMARY KEY (forgid, fformid)
);

-- The workflow service's approval history (host.service.WorkflowService): one row per approval
-- node of a bill, fdata holding the node's texts as a JSON object.
CREATE TABLE IF NOT EXISTS t_host_wfcomment (
    fbusinesskey VARCHAR(100) NOT NULL,
    fseq INT NOT NULL,
    fbizidentifykey VARCHAR(100),
    fusertask CHAR(1) NOT NULL DEFAULT '0',
    fdata LONGTEXT,
    PRIMARY KEY (fbusinesskey, fseq)
);

-- Users and organisations of the host (forms bos_user and bos_org, see /entities/host.json).
CREATE TABLE IF NOT EXISTS t_sec_user (
    fid BIGINT NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    PRIMARY KEY (fid)
);
CREATE TABLE IF NOT EXISTS t_org_org (
    fid BIGINT NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    PRIMARY KEY (fid)
);

-- Users' phone and posts (form bos_user): the entry holds each post's department, main post or not.
ALTER TABLE t_sec_user ADD COLUMN IF NOT EXISTS fphone VARCHAR(255);
CREATE TABLE IF NOT EXISTS t_sec_userposition (
    fentryid BIGINT NOT NULL,
    fid BIGINT,
    fseq INT,
    fdpt BIGINT,
    fispartjob CHAR(1),
    PRIMARY KEY (fentryid),
    INDEX (fid)
);

-- Apps of the developer portal (form bos_devportal_bizapp) and the cloud each belongs to.
CREATE TABLE IF NOT EXISTS t_meta_bizapp (
    fid VARCHAR(36) NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    fbizcloudid VARCHAR(36),
    PRIMARY KEY (fid),
    INDEX (fnumber)
);

-- Design content of forms (kd.bos.metadata.dao.MetadataDao): the JSON of an old-format print
-- template, by the id of its t_meta_formdesign row.
CREATE TABLE IF NOT EXISTS t_host_formmeta (
    fid VARCHAR(36) NOT NULL,
    fdata LONGTEXT,
    PRIMARY KEY (fid)
);

-- Scripts of script plug-ins (EntityMetadataCache.getPluginScripts), by number.
CREATE TABLE IF NOT EXISTS t_host_pluginscript (
    fnumber VARCHAR(255) NOT NULL,
    fscript LONGTEXT,
    PRIMARY KEY (fnumber)
);

-- Organisation structure of the host (forms bos_org_structure and bos_org_viewschema, see
-- /entities/host.json): one row per organisation in a view, its parent and long number, the view's
-- tree type is its functional type (e.g. "15" business units).
CREATE TABLE IF NOT EXISTS t_org_viewschema (
    fid BIGINT NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    ftreetype VARCHAR(20),
    PRIMARY KEY (fid)
);
CREATE TABLE IF NOT EXISTS t_org_structure (
    fid BIGINT NOT NULL,
    forgid BIGINT,
    fparentid BIGINT,
    fviewid BIGINT,
    fisleaf CHAR(1),
    flongnumber VARCHAR(255),
    PRIMARY KEY (fid)
);

-- The organisations a user has permission on (PermissionServiceHelper), forgid 0 means all.
CREATE TABLE IF NOT EXISTS t_host_userpermorg (
    fuserid BIGINT NOT NULL,
    forgid BIGINT NOT NULL,
    PRIMARY KEY (fuserid, forgid)
);

-- Per-user settings by key (UserConfigServiceHelper).
CREATE TABLE IF NOT EXISTS t_host_usersetting (
    fuserid BIGINT NOT NULL,
    fkey VARCHAR(255) NOT NULL,
    fvalue LONGTEXT,
    PRIMARY KEY (fuserid, fkey)
);

-- Entity objects of the host (form bos_entityobject): one row per business entity, keyed by its
-- number, and the apps each entity is used in (form perm_bizobjapp).
CREATE TABLE IF NOT EXISTS t_meta_entityobject (
    fid VARCHAR(100) NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    PRIMARY KEY (fid)
);
CREATE TABLE IF NOT EXISTS t_perm_bizobjapp (
    fid BIGINT NOT NULL,
    fbizobjid VARCHAR(100),
    fbizappid VARCHAR(36),
    PRIMARY KEY (fid),
    INDEX (fbizobjid)
);

-- Function permissions of users (host.service.PermissionServiceImpl): the user holds the
-- permission item on the entity ("*": every entity) in the app (blank: every app).
CREATE TABLE IF NOT EXISTS t_host_userperm (
    fuserid BIGINT NOT NULL,
    fappid VARCHAR(50) NOT NULL DEFAULT '',
    fentitynum VARCHAR(100) NOT NULL,
    fpermitemid VARCHAR(50) NOT NULL,
    PRIMARY KEY (fuserid, fappid, fentitynum, fpermitemid)
);

-- Bill numbers given by the code rule service: the last serial per form and day.
CREATE TABLE IF NOT EXISTS t_host_coderule (
    fformid VARCHAR(100) NOT NULL,
    fday VARCHAR(8) NOT NULL,
    fseq INT NOT NULL,
    PRIMARY KEY (fformid, fday)
);

-- The application log (ILogService).
CREATE TABLE IF NOT EXISTS t_host_applog (
    fid BIGINT NOT NULL,
    fbizappid VARCHAR(50),
    fbizobjid VARCHAR(100),
    fopname VARCHAR(255),
    fopdesc VARCHAR(2000),
    fuserid BIGINT,
    foptime DATETIME,
    PRIMARY KEY (fid)
);

-- Messages of the message centre, one row per receiving user.
CREATE TABLE IF NOT EXISTS t_host_message (
    fid BIGINT NOT NULL,
    fuserid BIGINT NOT NULL,
    ftitle VARCHAR(255),
    fdata LONGTEXT,
    PRIMARY KEY (fid, fuserid)
);

-- Fields the privacy centre masks: form or entry ('*' any), field, scene (blank every scene).
CREATE TABLE IF NOT EXISTS t_host_privacyfield (
    fentitynum VARCHAR(100) NOT NULL,
    ffieldkey VARCHAR(100) NOT NULL,
    fscene VARCHAR(20) NOT NULL DEFAULT '',
    PRIMARY KEY (fentitynum, ffieldkey, fscene)
);

-- Field permissions (PermissionService.getFieldControlRules): a field a user may not read in an
-- organisation's bills, or only not write when fnowrite is '1'.
CREATE TABLE IF NOT EXISTS t_host_fieldcontrol (
    fuserid BIGINT NOT NULL,
    fentitynum VARCHAR(100) NOT NULL,
    forgid BIGINT NOT NULL DEFAULT 0,
    ffieldkey VARCHAR(100) NOT NULL,
    fnowrite CHAR(1) NOT NULL DEFAULT '0',
    PRIMARY KEY (fuserid, fentitynum, forgid, ffieldkey)
);

-- Data a list handed to a web export request (QueryService): the bills' keys (a JSON array) and
-- the list's field keys (comma separated), under the request's export id.
CREATE TABLE IF NOT EXISTS t_host_exportdata (
    fexportid VARCHAR(100) NOT NULL,
    fformid VARCHAR(100) NOT NULL,
    fpkids LONGTEXT,
    ffields TEXT,
    PRIMARY KEY (fexportid)
);

-- Import logs of the platform's data import (form bos_importlog): fdata is the import result
-- JSON, its "info" holding per sheet the addresses of the source file (srcFile) and of the error
-- file (errFile).
CREATE TABLE IF NOT EXISTS t_bos_importlog (
    fid BIGINT NOT NULL,
    fbillno VARCHAR(255),
    fbizobject VARCHAR(100),
    fcreatorid BIGINT,
    fcreatetime DATETIME,
    fdata LONGTEXT,
    PRIMARY KEY (fid)
);

-- Clouds of the developer portal (form bos_devportal_bizcloud), named by the apps' fbizcloudid.
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (
    fid VARCHAR(36) NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    PRIMARY KEY (fid)
);

-- An extension app names its source app in fparentid (blank for a source app). Table names are
-- case-sensitive on this host, and the print-scheme menu queries the apps as T_META_BIZAPP: that
-- name is a view of the same rows.
ALTER TABLE t_meta_bizapp ADD COLUMN IF NOT EXISTS fparentid VARCHAR(36);
CREATE OR REPLACE VIEW T_META_BIZAPP AS
    SELECT fid AS FID, fnumber AS FNUMBER, fname AS FNAME, fbizcloudid AS FBIZCLOUDID, fparentid AS FPARENTID
    FROM t_meta_bizapp;

-- Entity designs (the print-scheme menu's forms): number, app and create date, with the names by
-- language in T_META_ENTITYDESIGN_L. Upper-case names, as the given SQL writes them.
CREATE TABLE IF NOT EXISTS T_META_ENTITYDESIGN (
    FID VARCHAR(36) NOT NULL,
    FNUMBER VARCHAR(255),
    FBIZAPPID VARCHAR(36),
    FCREATEDATE DATETIME,
    PRIMARY KEY (FID),
    INDEX (FNUMBER),
    INDEX (FBIZAPPID)
);
CREATE TABLE IF NOT EXISTS T_META_ENTITYDESIGN_L (
    FPKID VARCHAR(36) NOT NULL,
    FID VARCHAR(36) NOT NULL,
    FLOCALEID VARCHAR(20) NOT NULL,
    FNAME VARCHAR(255),
    PRIMARY KEY (FPKID),
    INDEX (FID)
);

-- Run-time menus of apps: the form each opens (FFORMID, blank for a menu group) and its parent
-- menu. PermissionServiceHelper.getAllNoPermMenuIdsByAppId hides the menus whose form the user
-- may not view.
CREATE TABLE IF NOT EXISTS T_META_MENURUNTIME (
    FID VARCHAR(36) NOT NULL,
    FAPPID VARCHAR(36),
    FPARENTID VARCHAR(36),
    FSEQ INT,
    FFORMID VARCHAR(100),
    FCREATEDATE DATETIME,
    PRIMARY KEY (FID),
    INDEX (FAPPID)
);

-- Menus of an app on the product's black list (ProductSettingService.getAppMenuBlackList).
CREATE TABLE IF NOT EXISTS t_host_appmenublacklist (
    fappid VARCHAR(36) NOT NULL,
    fmenuid VARCHAR(36) NOT NULL,
    PRIMARY KEY (fappid, fmenuid)
);

-- Menus a user has hidden on the portal (kd.bos.portal.pluginnew.CardUtils.getHideMenus).
CREATE TABLE IF NOT EXISTS t_host_portalhidemenu (
    fuserid BIGINT NOT NULL,
    fmenuid VARCHAR(36) NOT NULL,
    PRIMARY KEY (fuserid, fmenuid)
);
