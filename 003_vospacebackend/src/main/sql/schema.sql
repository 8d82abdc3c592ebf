-- Metadata database of 003_vospacebackend (jdbc/vosbackend).
CREATE DATABASE IF NOT EXISTS vosbackend;

CREATE TABLE IF NOT EXISTS vosbackend.StoredFiles (
  original_file_name VARCHAR(255),
  stored_file_name VARCHAR(255),
  md5_checksum VARCHAR(32),
  relative_path VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS vosbackend.PutRequests (
  storedFileID VARCHAR(255),
  vosuri VARCHAR(1024)
);

-- setPutRequest writes PutRequests and getPutRequests reads RequestedPuts.
CREATE OR REPLACE VIEW vosbackend.RequestedPuts AS SELECT storedFileID, vosuri FROM vosbackend.PutRequests;
