/*
 * Wraps a string-keyed map holding a stored file's name, MD5 checksum, relative path and node ID,
 * so query parameters travel as one object. The no-argument constructor sets all four keys to
 * empty strings. The three-argument constructor and setFileRecord set only the first three, so
 * nodeID stays absent unless the four-argument constructor supplied it.
 */
package it.raldedex.oats.vospacebackend.implementation;

import java.util.HashMap;

/**
 * This class is to simplify the management of files' information
 *
 */
public class FileRecord {
    private HashMap content = new HashMap();
    private static final String stored_file_name = "stored_file_name";
    private static final String md5_checksum = "md5_checksum";
    private static final String relative_path = "relative_path";
    private static final String nodeID = "nodeID";
    
    
    public FileRecord() {
        content.put(stored_file_name, "");
        content.put(md5_checksum, "");
        content.put(relative_path, "");
        content.put(nodeID, "");
        
    }
    
    public FileRecord(String stored_f_name, String md5Checksum, String relativePath) {
        content.put(stored_file_name, stored_f_name);
        content.put(md5_checksum, md5Checksum);
        content.put(relative_path, relativePath);
    }
    
    public FileRecord(String stored_f_name, String md5Checksum, String relativePath, String nodeIDStr) {
        content.put(stored_file_name, stored_f_name);
        content.put(md5_checksum, md5Checksum);
        content.put(relative_path, relativePath);
        content.put(nodeID, nodeIDStr);
    }
    
    /**
     * Hands out the internal map itself, so any change made through it alters this record.
     */
    public HashMap getFileRecord () {
        return content;
    }
    
    public void setFileRecord (String stored_f_name, String md5Checksum, String relativePath) {
        content.put(stored_file_name, stored_f_name);
        content.put(md5_checksum, md5Checksum);
        content.put(relative_path, relativePath);
    }
    
}
