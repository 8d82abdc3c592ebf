-- Metadata database of 001_it (jdbc/cadctest).
CREATE DATABASE IF NOT EXISTS cadctest;

-- setFile inserts no original_file_name while getFile and deleteFile look rows up by it:
-- a file is looked up by the name it was stored under.
CREATE TABLE IF NOT EXISTS cadctest.StoredFiles (
  stored_file_name VARCHAR(255),
  md5_checksum VARCHAR(32),
  relative_path VARCHAR(1024),
  original_file_name VARCHAR(255) AS (stored_file_name)
);

CREATE TABLE IF NOT EXISTS cadctest.NodeStoredFileAndNode (
  nodeID VARCHAR(255),
  storedFileID VARCHAR(255)
);
