package it.raldedex.oats.vospacebackend.implementation;

import it.raldedex.oats.vospacebackend.exceptions.ExceptionMessage;
import it.raldedex.oats.vospacebackend.exceptions.VOSpaceBackendException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * VOSpaceBackMetadata helps you to get, set and
 * delete metadata of your stored files<br>
 * <br>
 * The metadata are stored into a database.
 * <br>
 * It is up to you choosing what metadata
 * you can store. By default VOSpaceBackMetadata stores the following
 * metadata:
 * - the original file name
 * - the stored file name
 * - the md5 checksum 
 * - the relative path
 * 
 *
 */
public class VOSpaceBackMetadata {
	protected Logger log = Logger.getLogger(VOSpaceBackMetadata.class);
	// The result of the query with ifSuccessful = true (if query is successful)
	protected HashMap myResult= new HashMap();
	
	/** 
	 * default contructor
	 */
	public VOSpaceBackMetadata(){
		// Guarantees ifSuccessful exists before any query has run.
		myResult.put("ifSuccessful", false);
	}
	
	/**
	 * Add the metadata of a file to the database.
	 * 
	 * @param fileName the original name of the file
	 * @param stored_f_name the name given by the backend
	 * @param md5Checksum the md5 checksum
	 * @param relativePath the relative path (belongs to root path)
	 * @return the (boolean) result of the query and some record fields (see excuteQuery method)
	 * @throws VOSpaceBackendException if errors are encountered
	 */
	public HashMap setFile(String fileName, String stored_f_name, String md5Checksum, String relativePath) throws VOSpaceBackendException, SQLException{
		String myOp="SET";
		String myQuery = "INSERT INTO vosbackend.StoredFiles (original_file_name, stored_file_name, md5_checksum, relative_path) VALUES (?, ?, ?, ?);";
		FileRecord myParams = new FileRecord(fileName, stored_f_name, md5Checksum, relativePath);
		// excuteQuery returns myResult itself, so this assignment keeps the same map.
		myResult=excuteQuery(myOp,myQuery,myParams);
		return myResult;
	}
	
	/**
	 * Get the metadata of a file from the database.
	 * 
	 * @param orig_f_name the original file name
	 * @return the (boolean) result of the query and some record fields (see excuteQuery method)
	 * @throws VOSpaceBackendException if errors are encountered
	 */
	public HashMap getFile(String orig_f_name) throws VOSpaceBackendException, SQLException{
		String myOp="GET";
		String myQuery = "SELECT * FROM vosbackend.StoredFiles WHERE original_file_name=?";
		// Only the original file name is bound in the GET branch; the empty fields are ignored.
		FileRecord myParams = new FileRecord(orig_f_name, "", "", "");
		myResult=excuteQuery(myOp,myQuery,myParams);		
		return myResult;
	}
	
	/**
	 * Delete the metadata of a file from the database.
	 * 
	 * @param orig_f_name the original file name
	 * @return the (boolean) result of the query 
	 * @throws VOSpaceBackendException if errors are encountered
	 */
	public boolean deleteFile(String orig_f_name) throws VOSpaceBackendException, SQLException{
		String myOp="DELETE";
		String myQuery = "DELETE FROM vosbackend.StoredFiles WHERE original_file_name=?";	
		FileRecord myParams = new FileRecord(orig_f_name, "", "", "");
		myResult = excuteQuery(myOp,myQuery,myParams);
		// Unboxes the flag. DELETE sets it to true without checking how many rows matched, so a
		// name with no record also gives true.
		return (Boolean) myResult.get("ifSuccessful");		
	}
	
	/**
	 * Get the records of put requests for a file from the database.
	 * 
	 * @param stored_f_name the storedFileID
	 * @return the (boolean) result of the query and some record fields (see excuteQuery method)
	 * @throws VOSpaceBackendException if errors are encountered
	 */
	public HashMap getPutRequests(String stored_f_name) throws VOSpaceBackendException, SQLException{
		String myOp="GET_PUT_REQ";
		String myQuery = "SELECT * FROM vosbackend.RequestedPuts WHERE storedFileID=?";
		FileRecord myParams = new FileRecord("", stored_f_name, "", "");
		myResult=excuteQuery(myOp,myQuery,myParams);		
		return myResult;
	}
	
	/**
	 * Add the metadata of a put request for a file to the database.
	 * 
	 * @param stored_f_name the name given by the backend
	 * @param vosuriStr the vosuri of the put request
	 * @return the (boolean) result of the query and some record fields (see excuteQuery method)
	 * @throws VOSpaceBackendException if errors are encountered
	 */
	public HashMap setPutRequest(String stored_f_name, String vosuriStr) throws VOSpaceBackendException, SQLException{
		String myOp="SET_PUT_REQ";
		String myQuery = "INSERT INTO vosbackend.PutRequests (storedFileID, vosuri) VALUES (?, ?);";
		// The five-argument constructor is required because the SET_PUT_REQ branch binds vosuri.
		FileRecord myParams = new FileRecord("", stored_f_name, "", "", vosuriStr);
		myResult=excuteQuery(myOp,myQuery,myParams);
		return myResult;
	}
	

	/**
	 * Execute a transaction on the database
	 * 
	 * @param operation the operation that must be executed (SET, GET, DELETE, GET_PUT_REQ, SET_PUT_REQ)
	 * @param query the prepared query that will be executed
	 * @param fileToStore the file metadata that will be stored 
	 * @return myResult: the result of the query that will assume the boolean ifSuccessful
	 * 		   value: true or false
	 * 		   In the case of GET query has been successful, the HashMap will be filled in
	 * 		   with the retrieved record fields.
	 * @throws VOSpaceBackendException if errors are encountered
	 */
	private HashMap excuteQuery(String operation, String query, FileRecord fileToStore) throws VOSpaceBackendException, SQLException{
		PreparedStatement preparedQuery = null;
		Connection dbConnection=null;

		// Get the connection
		try{
			dbConnection = getDBConnection();
			log.debug("Database connection get");
		} catch (SQLException e) {
			log.fatal(e);
			new ExceptionMessage();
			throw new VOSpaceBackendException(ExceptionMessage.getMessage("UNABLE_TO_GET_DB_CONNECTION"));
		} 
		
		// Disable autocommit
		try{
			// With autocommit off, each write branch commits explicitly, and the catch below can
			// roll back work that was not committed.
			dbConnection.setAutoCommit(false);
			log.debug("Autocommit set false");
		} catch (SQLException e) {
			log.fatal(e);
			dbConnection.close();
			new ExceptionMessage();
			throw new VOSpaceBackendException(ExceptionMessage.getMessage("ERROR_DISABLING_DB_AUTOCOMMIT"));
		} 
		try {
			HashMap fileToStoreFields = fileToStore.getFileRecord();
			ResultSet rs = null;
			int rowCounter = 0;
			
			// A String switch compares with equals(); a null operation throws NullPointerException
			// here, outside the SQLException catch.
			switch(operation){
			
				case "SET": 	log.debug("Going to prepare query for SET operation");
								preparedQuery = dbConnection.prepareStatement(query);
								
								//fill the query with parameters
								preparedQuery.setString(1, (String)fileToStoreFields.get("original_file_name"));
								preparedQuery.setString(2, (String)fileToStoreFields.get("stored_file_name"));
								preparedQuery.setString(3, (String)fileToStoreFields.get("md5_checksum"));
								preparedQuery.setString(4, (String)fileToStoreFields.get("relative_path"));
								
								// execute insert SQL stetement
								log.debug("Going to execute query");
								preparedQuery.executeUpdate();
								
								log.debug("Query executed");
								
								dbConnection.commit();
								
								log.debug("Query committed");
								myResult.put("ifSuccessful", true);
								break;
							
				case "GET": 	preparedQuery = dbConnection.prepareStatement(query);
								
								//fill the query with parameters
								preparedQuery.setString(1, (String)fileToStoreFields.get("original_file_name"));
								
								//execute query
								rs =preparedQuery.executeQuery();
								
								//fill the result HashMap with retrieved fields
								rowCounter = 0;
								// If several rows match, each row overwrites the previous one, so
								// only the last row read stays. Without an ORDER BY, which row
								// that is is not fixed.
								while (rs.next()) {
									rowCounter++;
								    myResult.put("original_file_name", rs.getString("original_file_name"));
								    myResult.put("stored_file_name", rs.getString("stored_file_name"));
								    myResult.put("md5_checksum", rs.getString("md5_checksum"));
								    myResult.put("relative_path", rs.getString("relative_path"));
								}
								// A missing file is reported through ifSuccessful=false, not
								// through an exception.
								if (rowCounter == 0){
									log.debug("GET: query successfully executed. File not found");
									myResult.put("ifSuccessful", false);
								}else{
									log.debug("GET: query successfully executed. File found");
									myResult.put("ifSuccessful", true);
								}
								break;
								
				case "DELETE": 	preparedQuery = dbConnection.prepareStatement(query);
								//fill the query with parameters
								preparedQuery.setString(1, (String)fileToStoreFields.get("original_file_name"));								
								// execute delete SQL statement
								preparedQuery.executeUpdate();
								dbConnection.commit();
								myResult.put("ifSuccessful", true);
								break;
							
				case "GET_PUT_REQ": 	preparedQuery = dbConnection.prepareStatement(query);
								
								//fill the query with parameters
								preparedQuery.setString(1, (String)fileToStoreFields.get("stored_file_name"));
								
								//execute query
								rs =preparedQuery.executeQuery();
								
								//fill the result HashMap with retrieved fields
								rowCounter = 0;
								while (rs.next()) {
									rowCounter++;
								    // The storedFileID column is stored under the stored_file_name
								    // key, so callers read the same key as for GET.
								    myResult.put("stored_file_name", rs.getString("storedFileID"));
								    myResult.put("vosuri", rs.getString("vosuri"));
								}
								if (rowCounter == 0){
									log.debug("GET_PUT_REQ: query successfully executed. File "+fileToStoreFields.get("stored_file_name")+" not found");
									myResult.put("ifSuccessful", false);
								}else{
									log.debug("GET_PUT_REQ: query successfully executed. File "+fileToStoreFields.get("stored_file_name")+" found");
									myResult.put("ifSuccessful", true);
								}
								break;	

				case "SET_PUT_REQ": 	log.debug("Going to prepare query for SET operation");
								preparedQuery = dbConnection.prepareStatement(query);
								
								//fill the query with parameters
								preparedQuery.setString(1, (String)fileToStoreFields.get("stored_file_name"));
								preparedQuery.setString(2, (String)fileToStoreFields.get("vosuri"));
								
								// execute insert SQL stetement
								log.debug("Going to execute query");
								preparedQuery.executeUpdate();
								
								log.debug("Query executed");
								
								dbConnection.commit();
								
								log.debug("Query committed");
								myResult.put("ifSuccessful", true);
								break;
								
				// This throws without restoring autocommit. The finally block still closes the
				// statement and the connection.
				default:		myResult.put("ifSuccessful", false);
								new ExceptionMessage();
								log.fatal(ExceptionMessage.getMessage("DB_OPERATION_NOT_RECOGNIZED"));
								throw new VOSpaceBackendException(ExceptionMessage.getMessage("DB_OPERATION_NOT_RECOGNIZED"));
			}
			// Autocommit is restored only on the success path, before the connection is closed.
			dbConnection.setAutoCommit(true);
			dbConnection.close();
			

		} catch (SQLException e) {
			// The exception is logged and not rethrown; ifSuccessful is set false so the caller sees
			// the failure. If rollback itself fails, that SQLException propagates to the caller.
			log.error("SQLException exception executing SET file"+e.getMessage());
			myResult.put("ifSuccessful", false);
			dbConnection.rollback();
		} finally {
			// Closing the statement also closes any ResultSet it produced. On success the
			// connection was already closed above; JDBC treats a second close() as a no-op.
			if (preparedQuery != null) {
				preparedQuery.close();
			}
			
			if (dbConnection != null) {
				dbConnection.close();
			}
		}

		return myResult;

	}
	
	/**
	 * Create a connection to the database
	 * 
	 * @return a Connection object
	 * @throws SQLException if the connection cannot be obtained
	 */
	private Connection getDBConnection() throws SQLException, VOSpaceBackendException {

		Connection dbConnection = null;
		DataSource ds=getDataSource();
		// SQLException is passed to excuteQuery, which maps it to UNABLE_TO_GET_DB_CONNECTION.
		// VOSpaceBackendException from getDataSource propagates unchanged.
		dbConnection = ds.getConnection();
		return dbConnection;
	}
	
	/**
	 * Get a DataSource object loading by default the jdbc/vosbackend resource<br>
	 * You can modify this method to search for different datasource paths (as defined
	 * in your server context file)
	 *
	 * @return a DataSource object
	 * @throws VOSpaceBackendException if errors are encountered
	 */
	protected DataSource getDataSource() throws VOSpaceBackendException {
		DataSource ds = null;
		try {
		    Context initContext  = new InitialContext();
		    // java:comp/env is the container's standard JNDI environment namespace, where
		    // resources declared in the server context are bound.
		    Context envContext  = (Context)initContext.lookup("java:comp/env");
		    String vosNodesDataSourceName = "jdbc/vosbackend";
		    // The name must match the resource name declared in the server context file, or lookup
		    // throws NamingException.
		    ds = (DataSource)envContext.lookup(vosNodesDataSourceName);
		    return ds;
		} catch(NamingException ex) {
		      // no context provided
			log.fatal(ex);
			new ExceptionMessage();
			// Every NamingException, including a name not found, is reported with this one
			// message.
			throw new VOSpaceBackendException(ExceptionMessage.getMessage("DATABASE_DRIVER_NOT_FOUND"));
		}
	}
}
