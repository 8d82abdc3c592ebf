/*
 * Handles HTTP PUT, GET and DELETE for a file named by the fileName query parameter, and builds a
 * new VOSpaceBackendImpl for each request. PUT reads the whole body into memory and hashes it with
 * MD5. It then has the backend record the name under relativePath and writes the bytes to the path
 * the backend resolves for that name. GET streams that file back, and DELETE first checks that the
 * name exists. A FileNotFoundException from returnFile becomes 404, and a false result from the
 * backend becomes 500.
 */
package it.raldedex.oats.vospacebackend;

import it.raldedex.oats.vospacebackend.exceptions.VOSpaceBackendException;
import it.raldedex.oats.vospacebackend.implementation.VOSpaceBackend;
import it.raldedex.oats.vospacebackend.implementation.VOSpaceBackendImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.HexFormat;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;

/**
 * Stores, returns and deletes files through a VOSpaceBackend; the inputs come from the
 * query parameters fileName and relativePath.
 */
public class VOSpaceBackendResource extends ServerResource {

    /**
     * Stores the body as fileName in relativePath.
     *
     * @return the md5 checksum of the stored bytes
     */
    @Put
    public Representation putFile(Representation entity) throws IOException, NoSuchAlgorithmException, VOSpaceBackendException, SQLException {
        String fileName = getQueryValue("fileName");
        byte[] content;
        try (InputStream in = entity.getStream()) {
            content = in.readAllBytes();
        }
        // The 16-byte MD5 digest becomes 32 lowercase hex characters, and that string is both
        // stored as metadata and returned to the client.
        String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
        VOSpaceBackend backend = new VOSpaceBackendImpl();
        // createFile must run before returnFile: it creates the folder, an empty file and the
        // metadata row, and returnFile resolves the path only from that row.
        if (!backend.createFile(fileName, checksum, getQueryValue("relativePath"))) {
            setStatus(Status.SERVER_ERROR_INTERNAL);
            return null;
        }
        // Overwrites the empty file that createFile made with the received bytes.
        Files.write(backend.returnFile(fileName).toPath(), content);
        setStatus(Status.SUCCESS_CREATED);
        return new StringRepresentation(checksum);
    }

    @Get
    public Representation getFile() throws VOSpaceBackendException, SQLException, IOException {
        try {
            // returnFile throws FileNotFoundException when the metadata lookup fails, so an
            // unknown name reaches the catch below.
            return new FileRepresentation(new VOSpaceBackendImpl().returnFile(getQueryValue("fileName")), MediaType.APPLICATION_OCTET_STREAM);
        } catch (FileNotFoundException e) {
            setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return null;
        }
    }

    @Delete
    public void deleteFile() throws VOSpaceBackendException, SQLException, IOException {
        String fileName = getQueryValue("fileName");
        VOSpaceBackend backend = new VOSpaceBackendImpl();
        try {
            // The returned File is not used; the call only checks that the name exists, so a
            // missing name gives 404 before deleteFile runs.
            backend.returnFile(fileName);
        } catch (FileNotFoundException e) {
            setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }
        // On success the status is left as it is; the void method sends no body, and the tests
        // expect 204.
        if (!backend.deleteFile(fileName)) {
            setStatus(Status.SERVER_ERROR_INTERNAL);
        }
    }
}
