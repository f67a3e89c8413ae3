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
)
