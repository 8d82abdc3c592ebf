/*
 * Keeps file bytes under STORAGE/relativePath and finds them through VOSpaceBackMetadata. The
 * metadata maps carry an "ifSuccessful" flag plus "relative_path" and "stored_file_name".
 * createFile makes the folder and an empty file before recording the metadata. returnFile and
 * deleteFile read the metadata first and rebuild the path from it.
 */
package it.raldedex.oats.vospacebackend.implementation;

import it.raldedex.oats.vospacebackend.exceptions.VOSpaceBackendException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * VOSpaceBackend that keeps the files under a storage folder and their metadata
 * in the database, through VOSpaceBackMetadata.
 */
public class VOSpaceBackendImpl implements VOSpaceBackend {
    // The storage folder: system property cadctest.storage, by default under the system temp folder
    static final File STORAGE = new File(System.getProperty("cadctest.storage",
            new File(System.getProperty("java.io.tmpdir"), "cadctest").getPath()));

    /**
     * Each instance has its own metadata helper; the resource creates a fresh instance for every
     * request.
     */
    private VOSpaceBackMetadata metadata = new VOSpaceBackMetadata();

    @Override
    public boolean createFile(String fileStr, String md5checksum, String relativePath) throws VOSpaceBackendException, SQLException, IOException {
        File folder = new File(STORAGE, relativePath);
        // The boolean results of mkdirs and createNewFile are ignored, so an existing folder or
        // file is reused as it is.
        folder.mkdirs();
        new File(folder, fileStr).createNewFile();
        return (boolean) metadata.setFile(fileStr, md5checksum, relativePath).get("ifSuccessful");
    }

    @Override
    public File returnFile(String fileStr) throws VOSpaceBackendException, SQLException, IOException {
        HashMap result = metadata.getFile(fileStr);
        // A failed lookup becomes FileNotFoundException, which the resource turns into 404.
        if (!(boolean) result.get("ifSuccessful")) {
            throw new FileNotFoundException(fileStr);
        }
        return storedFile(result);
    }

    @Override
    public boolean deleteFile(String fileStr) throws VOSpaceBackendException, SQLException {
        HashMap result = metadata.getFile(fileStr);
        if ((boolean) result.get("ifSuccessful")) {
            // The stored bytes are removed only when a record is found, but the metadata delete
            // always runs, and its result is what this method returns.
            storedFile(result).delete();
        }
        return metadata.deleteFile(fileStr);
    }

    private static File storedFile(HashMap metadataRecord) {
        // For example, relative_path "a/x" and stored_file_name "one-x" give STORAGE/a/x/one-x.
        return new File(new File(STORAGE, (String) metadataRecord.get("relative_path")), (String) metadataRecord.get("stored_file_name"));
    }
}
