package it.raldedex.oats.vospacebackend.implementation;

import it.raldedex.oats.vospacebackend.exceptions.VOSpaceBackendException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Backend storage operations for files of a VO space 
 *
 */
public interface VOSpaceBackend {
    //Method for setting a file
    public boolean createFile (String fileStr, String md5checksum, String relativePath) throws VOSpaceBackendException, SQLException, IOException;
    //Method for getting a File
    public File returnFile(String fileStr) throws VOSpaceBackendException, SQLException, IOException;
    //Method for deleting a File
    public boolean deleteFile(String fileStr) throws VOSpaceBackendException, SQLException;
}
