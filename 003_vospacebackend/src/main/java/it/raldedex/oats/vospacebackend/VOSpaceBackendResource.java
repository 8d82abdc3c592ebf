package it.raldedex.oats.vospacebackend;

import it.raldedex.oats.vospacebackend.exceptions.VOSpaceBackendException;
import it.raldedex.oats.vospacebackend.implementation.VOSpaceBackMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.HashMap;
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
 * VOSpaceBackendResource stores, returns and deletes the files of the backend:
 * the bytes under the storage folder, the metadata through VOSpaceBackMetadata.
 * The security_token of the route is not checked.
 */
public class VOSpaceBackendResource extends ServerResource {
	// The storage folder: system property vosbackend.storage, by default under the system temp folder
	static final File STORAGE = new File(System.getProperty("vosbackend.storage",
			new File(System.getProperty("java.io.tmpdir"), "vosbackend").getPath()));

	/**
	 * Stores the body as unique_file_id_string and its metadata under the name fileToManage.
	 *
	 * @return the md5 checksum of the stored bytes
	 */
	@Put
	public Representation putFile(Representation entity) throws IOException, NoSuchAlgorithmException, VOSpaceBackendException, SQLException {
		// A path variable of the route, not a query parameter. It becomes the file name on disk.
		String storedName = getAttribute("unique_file_id_string");
		// Creates the storage folder on first use. The result is ignored.
		STORAGE.mkdirs();
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// DigestInputStream feeds md5 while Files.copy reads, so the checksum covers exactly the
		// stored bytes without holding the body in memory.
		try (InputStream in = new DigestInputStream(entity.getStream(), md5)) {
			// A second PUT with the same id overwrites the stored bytes.
			Files.copy(in, new File(STORAGE, storedName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Taken only after the stream has been read to its end. Lowercase hex, always 32
		// characters.
		String checksum = HexFormat.of().formatHex(md5.digest());
		// The stored file lies in the storage folder itself, so its relative path is empty.
		HashMap result = new VOSpaceBackMetadata().setFile(getAttribute("fileToManage"), storedName, checksum, "");
		// A missing ifSuccessful entry throws NullPointerException on unboxing.
		if (!(Boolean) result.get("ifSuccessful")) {
			setStatus(Status.SERVER_ERROR_INTERNAL);
			return null;
		}
		setStatus(Status.SUCCESS_CREATED);
		return new StringRepresentation(checksum);
	}

	@Get
	public Representation getFile() throws VOSpaceBackendException, SQLException {
		// Looked up by fileToManage alone. The id segment of the path plays no part, so any value
		// there finds the file.
		HashMap result = new VOSpaceBackMetadata().getFile(getAttribute("fileToManage"));
		if (!(Boolean) result.get("ifSuccessful")) {
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		return new FileRepresentation(storedFile(result), MediaType.APPLICATION_OCTET_STREAM);
	}

	@Delete
	public void deleteFile() throws VOSpaceBackendException, SQLException {
		String fileName = getAttribute("fileToManage");
		VOSpaceBackMetadata metadata = new VOSpaceBackMetadata();
		HashMap result = metadata.getFile(fileName);
		if (!(Boolean) result.get("ifSuccessful")) {
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		// The bytes go before the record, and the result of delete is ignored.
		storedFile(result).delete();
		if (!metadata.deleteFile(fileName)) {
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}
	}

	private static File storedFile(HashMap metadata) {
		return new File(new File(STORAGE, (String) metadata.get("relative_path")), (String) metadata.get("stored_file_name"));
	}
}
