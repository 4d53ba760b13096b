-- PostgreSQL-Schema der Tabellen, die der Client liest und schreibt (design.md 4.4):
-- Servereinstellungen (DatabaseEngine, DatabaseConfig) und der Dateispeicher (shared.db.file).
-- Eine Datei wird gelöscht, indem ihre erste Version (file_data) gelöscht wird: Folgeversionen, Kopf und
-- Metadaten fallen mit.

CREATE TABLE IF NOT EXISTS srv_property (
    plugin          VARCHAR(100) NOT NULL,
    property_key    VARCHAR(255) NOT NULL,
    property_value  TEXT,
    lastchange      TIMESTAMP NOT NULL DEFAULT NOW(),
    PRIMARY KEY (plugin, property_key)
);

CREATE TABLE IF NOT EXISTS file_data (
    id           SERIAL PRIMARY KEY,
    data         BYTEA,
    length       BIGINT NOT NULL DEFAULT 0,
    name         VARCHAR(255),
    media_type   VARCHAR(255),
    previous_id  INTEGER REFERENCES file_data (id) ON DELETE CASCADE,
    file_time    TIMESTAMP,
    change_time  TIMESTAMP,
    change_by    INTEGER
);

CREATE TABLE IF NOT EXISTS file_header (
    id                      SERIAL PRIMARY KEY,
    plugin                  VARCHAR(100) NOT NULL DEFAULT '',
    company_code            INTEGER,
    file_data_id            INTEGER REFERENCES file_data (id) ON DELETE CASCADE,
    create_file_data_id     INTEGER REFERENCES file_data (id) ON DELETE CASCADE,
    create_time             TIMESTAMP,
    create_by               INTEGER,
    enable_compression      BOOLEAN NOT NULL DEFAULT FALSE,
    enable_version_control  BOOLEAN NOT NULL DEFAULT FALSE,
    auto_delete_time        TIMESTAMP
);

CREATE TABLE IF NOT EXISTS file_metadata (
    id              SERIAL PRIMARY KEY,
    file_header_id  INTEGER REFERENCES file_header (id) ON DELETE CASCADE,
    file_reference  VARCHAR(255),
    direction       INTEGER,
    process_id      INTEGER,
    trace_file      BOOLEAN NOT NULL DEFAULT FALSE,
    error_file      BOOLEAN NOT NULL DEFAULT FALSE,
    archive_file    BOOLEAN NOT NULL DEFAULT FALSE,
    description     TEXT
);

CREATE TABLE IF NOT EXISTS file_metadata_tag (
    id    SERIAL PRIMARY KEY,
    name  VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS file_metadata_tag_file_metadata (
    file_metadata_id      INTEGER NOT NULL REFERENCES file_metadata (id) ON DELETE CASCADE,
    file_metadata_tag_id  INTEGER NOT NULL REFERENCES file_metadata_tag (id) ON DELETE CASCADE,
    PRIMARY KEY (file_metadata_id, file_metadata_tag_id)
);

CREATE SEQUENCE IF NOT EXISTS file_metadata_process_id_seq;
