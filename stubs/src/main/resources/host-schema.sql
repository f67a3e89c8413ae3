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
