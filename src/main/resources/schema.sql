-- Tables of the print service, print results, cloud print tasks and print templates.
-- The forms on these tables are defined in /entities/print.json (EntityMetadataCache).

-- Print templates (form bos_print_meta): fdata holds the template JSON.
CREATE TABLE IF NOT EXISTS t_svc_printmeta (
    fid VARCHAR(36) NOT NULL,
    fmasterid VARCHAR(36),
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    fformid VARCHAR(100),
    ftype VARCHAR(20),
    ftpltype VARCHAR(20),
    fbizappid VARCHAR(36),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fcreatetime DATETIME,
    fmodifytime DATETIME,
    forgid BIGINT,
    fstatus VARCHAR(10),
    fenable VARCHAR(10),
    fversion VARCHAR(20),
    fdata LONGTEXT,
    PRIMARY KEY (fid),
    INDEX (fnumber)
);

-- Template names by language.
CREATE TABLE IF NOT EXISTS t_svc_printmeta_L (
    fpkid VARCHAR(36) NOT NULL,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255),
    PRIMARY KEY (fpkid),
    INDEX (fid)
);

-- Print results (form bos_print_result): one row per print task, the files in the entry.
CREATE TABLE IF NOT EXISTS t_svc_printresult (
    fid BIGINT NOT NULL,
    ftaskid VARCHAR(50),
    fcreatorid BIGINT,
    forgid BIGINT,
    fcreatetime DATETIME,
    fappid VARCHAR(50),
    fformid VARCHAR(100),
    fdisktype VARCHAR(10),
    PRIMARY KEY (fid)
);
CREATE TABLE IF NOT EXISTS t_svc_printresult_d (
    fentryid BIGINT NOT NULL,
    fid BIGINT,
    fseq INT,
    ffilename VARCHAR(255),
    ffilepath VARCHAR(500),
    ffiletype VARCHAR(20),
    fsource VARCHAR(10),
    PRIMARY KEY (fentryid),
    INDEX (fid)
);

-- Cloud print services and printers (forms bos_printservice, bos_cloudprinter).
CREATE TABLE IF NOT EXISTS t_svc_printservice (
    fid BIGINT NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    PRIMARY KEY (fid)
);
CREATE TABLE IF NOT EXISTS t_svc_cloudprinter (
    fid BIGINT NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    fprinteraddress VARCHAR(255),
    fserviceid BIGINT,
    PRIMARY KEY (fid)
);

-- Cloud print tasks (form bos_printtask): one row per output file sent to a cloud printer.
CREATE TABLE IF NOT EXISTS t_svc_printtask (
    fid BIGINT NOT NULL,
    fname VARCHAR(255),
    fnumber VARCHAR(255),
    faccountid VARCHAR(255),
    fserviceid BIGINT,
    fbsdprinterid BIGINT,
    fprinteraddress VARCHAR(255),
    fconfigkey VARCHAR(255),
    fcacheid VARCHAR(255),
    fprintstatus VARCHAR(10),
    ffilepath VARCHAR(500),
    fmodifytime DATETIME,
    fcreatetime DATETIME,
    fenable VARCHAR(10),
    fprinttype VARCHAR(20),
    fcreatorid BIGINT,
    fcreatetimestamp BIGINT,
    PRIMARY KEY (fid)
);

-- Form metadata (form bos_formmeta): number, model type and app of each form.
CREATE TABLE IF NOT EXISTS t_meta_formdesign (
    fid VARCHAR(36) NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    fmodeltype VARCHAR(50),
    fbizappid VARCHAR(36),
    fisv VARCHAR(100),
    fmodifierid BIGINT,
    fbasedatafield VARCHAR(36),
    PRIMARY KEY (fid),
    INDEX (fnumber)
);

-- Template resources (form bos_print_resource): pictures and fonts, the content either in
-- fdata or in the attachment file service at furl.
CREATE TABLE IF NOT EXISTS t_svc_printresource (
    fid BIGINT NOT NULL,
    fprinttplid VARCHAR(36),
    ffilename VARCHAR(255),
    furl VARCHAR(500),
    ftype VARCHAR(10),
    ffiletype VARCHAR(20),
    fpowerscope VARCHAR(10),
    ffilesize INT,
    fcreatorid BIGINT,
    fcreatetime DATETIME,
    fdata LONGBLOB,
    PRIMARY KEY (fid)
);

-- Attachment panel files of bills, read by the print attachment data source.
CREATE TABLE IF NOT EXISTS t_bas_attachment (
    fid BIGINT NOT NULL,
    fbilltype VARCHAR(100),
    finterid VARCHAR(36),
    ffileid VARCHAR(500),
    fattachmentname VARCHAR(255),
    fattachmentpanel VARCHAR(100),
    PRIMARY KEY (fid),
    INDEX (finterid)
);

-- Watermark settings (form bos_watermark, see 007 /entities/watermark.json): one row per level
-- (root, cloud, app, object) and object id (rootNode, cloud id, app id, form id). fplugin holds
-- the plug-in list JSON of a plug-in watermark (type 5), e.g. [{"ClassName": "..."}].
CREATE TABLE IF NOT EXISTS t_bos_watermark (
    fid BIGINT NOT NULL,
    flevel VARCHAR(20),
    fobjectid VARCHAR(100),
    ftype VARCHAR(10),
    ftexttype VARCHAR(10),
    ftext VARCHAR(255),
    fpicture VARCHAR(500),
    ffontsize VARCHAR(20),
    fcolor VARCHAR(20),
    fglobalalpha INT,
    fplugin TEXT,
    PRIMARY KEY (fid),
    INDEX (fobjectid)
);

-- Print template management (forms bos_manageprinttpl and bas_manageprinttpl, see 005
-- /entities/printtemplate.json): one row per template of a bill, with its create org and control
-- strategy ("5" global: every org may use it).
CREATE TABLE IF NOT EXISTS t_bas_printtplinfo (
    fid BIGINT NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    fbillformid VARCHAR(100),
    fprinttplid VARCHAR(36),
    ftype VARCHAR(10),
    fenable VARCHAR(10),
    fisdefault CHAR(1),
    fcreateorg BIGINT,
    fctrlstrategy VARCHAR(10),
    fmodifierid BIGINT,
    fmodifytime DATETIME,
    PRIMARY KEY (fid),
    INDEX (fprinttplid),
    INDEX (fbillformid)
);

-- The orgs that may use a managed template (fdataid = t_bas_printtplinfo.fid): fisassign "0" for
-- its create org, "1" for orgs it was allocated to.
CREATE TABLE IF NOT EXISTS t_bas_printtplinfousage (
    fid BIGINT NOT NULL,
    fuseorgid BIGINT,
    fdataid BIGINT,
    fctrlstrategy VARCHAR(10),
    fisassign CHAR(1),
    fcreateorgid BIGINT,
    PRIMARY KEY (fid),
    INDEX (fdataid),
    INDEX (fuseorgid)
);

-- Print conditions of print schemes (PrintConditionServiceImpl): a bill (fformid) is printed
-- with the template (fprinttplid) of the first enabled row, by fseq, whose condition it meets,
-- fcondition is a filter condition JSON ({"filterRow": [{"fieldName", "compareType", "value":
-- [{"value"}], "logic", "leftBracket", "rightBracket"}]}), blank for any bill.
CREATE TABLE IF NOT EXISTS t_svc_printcondition (
    fid BIGINT NOT NULL,
    fformid VARCHAR(100),
    fprinttplid VARCHAR(36),
    fseq INT,
    fcondition LONGTEXT,
    fenable CHAR(1),
    PRIMARY KEY (fid),
    INDEX (fformid)
);

-- Attachments (forms bos_attachment, bd_attachment and bos_bill_file_mapping, see 004
-- /entities/attachment.json). Attachment panel files: the columns beyond those above.
ALTER TABLE t_bas_attachment ADD COLUMN IF NOT EXISTS fuid VARCHAR(100);
ALTER TABLE t_bas_attachment ADD COLUMN IF NOT EXISTS fextname VARCHAR(50);
ALTER TABLE t_bas_attachment ADD COLUMN IF NOT EXISTS fattachmentsize BIGINT;
ALTER TABLE t_bas_attachment ADD COLUMN IF NOT EXISTS fdescription VARCHAR(2000);
ALTER TABLE t_bas_attachment ADD COLUMN IF NOT EXISTS fcreatemen BIGINT;
ALTER TABLE t_bas_attachment ADD COLUMN IF NOT EXISTS fcreatetime DATETIME;
ALTER TABLE t_bas_attachment ADD COLUMN IF NOT EXISTS fmodifytime DATETIME;

-- Attachment field files (base data bd_attachment): url is the stored path (tempfile 1) or a
-- temp-file URL, status A uploading, B success, C error, D canceled, pageid, entitynum and attkey
-- tell the page, form and field it was uploaded in.
CREATE TABLE IF NOT EXISTS t_bd_attachment (
    fid BIGINT NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    fuid VARCHAR(100),
    furl VARCHAR(1000),
    ftype VARCHAR(50),
    fsize BIGINT,
    fstatus VARCHAR(10),
    ftempfile INT,
    fcreatorid BIGINT,
    fdescription VARCHAR(2000),
    fcreatetime DATETIME,
    fmodifytime DATETIME,
    fpreviewurl VARCHAR(1000),
    fpageid VARCHAR(100),
    fentitynum VARCHAR(100),
    fattkey VARCHAR(100),
    PRIMARY KEY (fid),
    INDEX (fuid),
    INDEX (fpageid)
);

-- Bill-file mapping: which bill (form, app, field) each stored file belongs to, the download
-- permission check reads it.
CREATE TABLE IF NOT EXISTS t_bas_billfilemapping (
    fid BIGINT NOT NULL,
    ffilename VARCHAR(255),
    fbizobjid VARCHAR(100),
    ffilelocation VARCHAR(10),
    fattpkid BIGINT,
    fbillpkid BIGINT,
    fappid VARCHAR(50),
    ffieldtype VARCHAR(50),
    fpath VARCHAR(1000),
    ffieldkey VARCHAR(100),
    fbillentrypkid BIGINT,
    fcreatorid BIGINT,
    fcreatedate DATETIME,
    fsyncstatus VARCHAR(20),
    fsyncdate DATETIME,
    PRIMARY KEY (fid),
    INDEX (fpath(255))
);

-- Encrypted file ids of the file service and the paths they stand for.
CREATE TABLE IF NOT EXISTS t_bas_filepathmapping (
    ffileid VARCHAR(100) NOT NULL,
    fpath VARCHAR(1000),
    PRIMARY KEY (ffileid),
    INDEX (fpath(255))
);

-- List and data export (forms in /entities/export.json): the export log, one row per export task
-- with the download address of its file, the import/export templates (the fields a template
-- exports, comma separated), the import/export settings of each business form.
CREATE TABLE IF NOT EXISTS t_bos_exportlog (
    fid BIGINT NOT NULL,
    fbillno VARCHAR(255),
    fbizobject VARCHAR(255),
    fbillstatus VARCHAR(10),
    fexportstatus VARCHAR(10),
    fexpttype VARCHAR(10),
    fcreatetime DATETIME,
    ffinishtime DATETIME,
    fcreatorid BIGINT,
    ftotal INT,
    fcomplete INT,
    flogs LONGTEXT,
    fdownloadurl VARCHAR(2000),
    PRIMARY KEY (fid)
);
CREATE TABLE IF NOT EXISTS t_bos_importtemplate (
    fid BIGINT NOT NULL,
    fnumber VARCHAR(255),
    fname VARCHAR(2000),
    fformid VARCHAR(100),
    ffields TEXT,
    PRIMARY KEY (fid)
);
CREATE TABLE IF NOT EXISTS t_bos_exportsetting (
    fid BIGINT NOT NULL,
    fformid VARCHAR(100),
    ffillparentimpt VARCHAR(10),
    ffillparentexpt VARCHAR(10),
    ffillparentlist VARCHAR(10),
    fsummaryline VARCHAR(10),
    PRIMARY KEY (fid),
    INDEX (fformid)
);

-- Print fonts (bill bos_prt_font, see 011 /entities/designer.json): uploaded TrueType fonts, the
-- file kept as a template resource (frcid = t_svc_printresource.fid), fsource '1' for the fonts
-- shipped with the system (shared by every tenant), fbillstatus B once submitted.
CREATE TABLE IF NOT EXISTS t_svc_prtfont (
    fid BIGINT NOT NULL,
    fbillno VARCHAR(255),
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    falias VARCHAR(255),
    fsource VARCHAR(10),
    frcid VARCHAR(36),
    ftenantid VARCHAR(100),
    fbillstatus VARCHAR(10),
    fordernum INT,
    fcreatetime DATETIME,
    PRIMARY KEY (fid),
    INDEX (fname)
);
