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
