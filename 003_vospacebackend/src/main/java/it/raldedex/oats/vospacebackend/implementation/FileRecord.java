package it.raldedex.oats.vospacebackend.implementation;

import java.util.HashMap;

/**
 * FileRecord implements the structure of 
 * a file record.
 * You may use it to pass a file record structure
 * to the VOSpaceBackMetadata package.
 *
 */
public class FileRecord {
	private static final String original_file_name="original_file_name";
	private static final String stored_file_name="stored_file_name";
	private static final String md5_checksum="md5_checksum";
	private static final String relative_path="relative_path";
	private static final String vosuri="vosuri";
	
	/**
	 * Keys are the five constants above and values are Strings, since excuteQuery casts every
	 * value it reads back to String.
	 */
	private HashMap content = new HashMap();
	
	public FileRecord(){
		// Every key, vosuri included, is present after this constructor, so later reads never meet
		// a missing key.
		content.put(original_file_name, "");
		content.put(stored_file_name, "");
		content.put(md5_checksum, "");
		content.put(relative_path, "");
		content.put(vosuri, "");
	}
	
	/**
	 * Here you may pass all the required record fields to the class
	 * 
	 * @param fileName the original file name
	 * @param stored_f_name the name of the stored file
	 * @param md5Checksum the md5 checksum
	 * @param relativePath the relative path (belongs to root path)
	 */
	public FileRecord(String fileName, String stored_f_name, String md5Checksum, String relativePath){
		// vosuri is not set here, so getFileRecord().get("vosuri") returns null for records built
		// this way; setPutRequest uses the five-argument constructor for that reason.
		content.put(original_file_name, fileName);
		content.put(stored_file_name, stored_f_name);
		content.put(md5_checksum, md5Checksum);
		content.put(relative_path, relativePath);
	}
	
	/**
	 * Here you may pass all the required record fields to the class
	 * 
	 * @param fileName the original file name
	 * @param stored_f_name the name of the stored file
	 * @param md5Checksum the md5 checksum
	 * @param relativePath the relative path (belongs to root path)
	 * @param vosuriStr the vosuri of the put request
	 */
	public FileRecord(String fileName, String stored_f_name, String md5Checksum, String relativePath, String vosuriStr){
		content.put(original_file_name, fileName);
		content.put(stored_file_name, stored_f_name);
		content.put(md5_checksum, md5Checksum);
		content.put(relative_path, relativePath);
		content.put(vosuri, vosuriStr);
	}
	
	/**
	 * Get the file record
	 * 
	 * @return the file record as an HashMap object
	 */
	public HashMap getFileRecord(){
		// Returns the live map rather than a copy, so changes made by the caller alter this
		// record.
		return content;
	}
	
	/**
	 * Set or modify the file record
	 * 
	 * @param fileName the original file name
	 * @param stored_f_name the name of the stored file
	 * @param md5Checksum the md5 checksum
	 * @param relativePath the relative path (belongs to root path)
	 */
	public void setFileRecord(String fileName, String stored_f_name, String md5Checksum, String relativePath){
		// Leaves vosuri as it was.
		content.put(original_file_name, fileName);
		content.put(stored_file_name, stored_f_name);
		content.put(md5_checksum, md5Checksum);
		content.put(relative_path, relativePath);
	}

}
