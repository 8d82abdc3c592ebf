/*
 * Records and reads file metadata in a relational database reached through a JNDI DataSource. Each
 * public method builds a FileRecord from its arguments, picks an operation tag and SQL text, and
 * passes them to excuteQuery. excuteQuery gets a connection, turns off autocommit, binds the
 * record's fields according to the tag, runs the statement and writes the outcome into myResult.
 * myResult is one map per instance that every call writes into and returns, so keys from earlier
 * calls stay in it unless overwritten, and its ifSuccessful flag reports the latest outcome.
 */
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
 * This class represents the connection with the metadata database for the
 * backend files.
 *  
 *
 */
public class VOSpaceBackMetadata {
    protected Logger log = Logger.getLogger(VOSpaceBackMetadata.class);
    /**
     * Result map handed back by every public method, holding ifSuccessful plus whatever columns
     * the latest lookups copied in; because the same object is returned each time, a caller
     * holding an earlier result sees later changes.
     */
    protected HashMap myResult = new HashMap();
    
    public VOSpaceBackMetadata() {
        // Starts false so a fresh instance reports no success before any query, and so the cast in
        // deleteFile never meets an absent key.
        myResult.put("ifSuccessful", false);
    }

    /**
     * Writes the metadata of a file stored in the backend
     * 
     * @param stored_f_name name of the file stored in the backend
     * @param md5Checksum md5 checksum of the stored file
     * @param relativePath relative path of the stored file
     * 
     * @return result of the operation
     * @throws it.raldedex.oats.vospacebackend.exceptions.VOSpaceBackendException
     */
    public HashMap setFile(String stored_f_name, String md5Checksum, String relativePath) throws VOSpaceBackendException, SQLException {

        // The tag must match a case label in excuteQuery exactly; any other string ends in
        // VOSpaceBackendException.
        String myOp = "SET";
        String myQuery = "INSERT INTO cadctest.StoredFiles (stored_file_name, md5_checksum, relative_path) VALUES (?, ?, ?);";
		// The record's first three fields line up with the three placeholders in the order the SET
		// case binds them; nodeID is not set by this constructor.
		FileRecord myParams = new FileRecord(stored_f_name, md5Checksum, relativePath);
     
		myResult = excuteQuery(myOp, myQuery, myParams);

        return myResult;
    }
   
    
    
    /**
     * Returns the metadata of the file stored in the backend starting from the original name
     * as specified by the user 
     * 
     * @param orig_f_name file to be returned metadata of
     * @return metadata of the file
     * @throws it.raldedex.oats.vospacebackend.exceptions.VOSpaceBackendException 
     */
    public HashMap getFile(String orig_f_name) throws VOSpaceBackendException, SQLException {
        String myOp = "GET";
        String myQuery = "SELECT * FROM cadctest.StoredFiles WHERE original_file_name=?";
	// The name goes in the stored_file_name slot because the GET case binds that field to the
	// query's single placeholder.
	FileRecord myParams = new FileRecord(orig_f_name, "", "");
        
        myResult = excuteQuery(myOp, myQuery, myParams);
        
        return myResult;
    }
    
    
    /**
     * Deletes file metadata. 
     * 
     * @param orig_f_name Name of file to be deleted
     * @return is file metadata deleted correctly?
     * @throws it.raldedex.oats.vospacebackend.exceptions.VOSpaceBackendException 
     */
    public boolean deleteFile(String orig_f_name) throws VOSpaceBackendException, SQLException {
        String myOp = "DELETE";
        String myQuery = "DELETE FROM cadctest.StoredFiles WHERE original_file_name=?";
	FileRecord myParams = new FileRecord(orig_f_name, "", "");
        
        myResult = excuteQuery(myOp, myQuery, myParams);

        // The row count from executeUpdate is discarded, so a name with no matching row still
        // yields true once the delete commits; false comes only from the SQLException path.
        return (boolean) myResult.get("ifSuccessful");
        
    }
    
    
    /*
    *   Methods to handle a marked file to be PUT in a node from a user.
    */
    
    public HashMap getPutRequest(String stored_f_name) throws VOSpaceBackendException, SQLException {
        
        String myOp = "GET_PUT_REQ";
        String myQuery = "SELECT * FROM cadctest.NodeStoredFileAndNode WHERE storedFileID=?";
        // The stored name is matched against the storedFileID column; nodeID is passed as an empty
        // string because only the name is bound.
        FileRecord myParams = new FileRecord(stored_f_name, "", "", "");
        
        myResult = excuteQuery(myOp, myQuery, myParams);
        
        return myResult;
    }
    
    
    public HashMap setPutRequest(String stored_f_name, String nodeID) throws VOSpaceBackendException, SQLException {
        String myOp = "SET_PUT_REQ";
        String myQuery = "INSERT INTO cadctest.NodeStoredFileAndNode (nodeID, storedFileID) VALUES (?, ?);";
	// nodeID sits in the fourth slot; the SET_PUT_REQ case binds it to the first placeholder and
	// the stored name to the second, matching the column list (nodeID, storedFileID).
	FileRecord myParams = new FileRecord(stored_f_name, "", "", nodeID);
        
        myResult = excuteQuery(myOp, myQuery, myParams);
            
        return myResult;
    }
 
    
    /*
    *  Retrieve and install java.sql.Connection from the container, 
    *  execute SQL statement and then release the connection
    */
    private HashMap excuteQuery(String operation, String query, FileRecord fileToStore) throws VOSpaceBackendException, SQLException {

		Connection dbConnection = null;
		// An SQLException from the DataSource is turned into VOSpaceBackendException below, while
		// a JNDI failure already arrives as VOSpaceBackendException from getDataSource and passes
		// straight through.
		try {
			dbConnection = getDBConnection();
			log.debug("Database connection get");
		} catch (SQLException e) {
			log.fatal(e);
                        new ExceptionMessage();
			throw new VOSpaceBackendException( ExceptionMessage.getMessage( "UNABLE_TO_GET_DB_CONNECTION" ));
		}
		PreparedStatement preparedQuery = null;
		try {
			// With autocommit off, each write becomes visible only at the explicit commit in its
			// case, and a failure can be rolled back in the catch below.
			dbConnection.setAutoCommit(false);
			log.debug("Autocommit set false");
		} catch (SQLException e) {
			log.fatal(e);
			// The connection is closed here because the try whose finally would close it has not
			// been entered yet.
			dbConnection.close();
                        new ExceptionMessage();
			throw new VOSpaceBackendException( ExceptionMessage.getMessage( "ERROR_DISABLING_DB_AUTOCOMMIT" ));
		}

		try {

                        HashMap fileToStoreFields = fileToStore.getFileRecord();
                        ResultSet rs = null;
                        int rowCounter = 0;
                        
                        // Dispatch is by exact, case-sensitive match on the tag chosen by the
                        // calling public method.
                        switch (operation) {
                            case "SET":
                                
                                log.debug("Going to prepare query for SET operation");
				preparedQuery = dbConnection.prepareStatement(query);
				preparedQuery.setString(1, (String) fileToStoreFields.get("stored_file_name"));
				preparedQuery.setString(2, (String) fileToStoreFields.get("md5_checksum"));
                                preparedQuery.setString(3, (String) fileToStoreFields.get("relative_path"));
				log.debug("Going to execute query");
				preparedQuery.executeUpdate();
				log.debug("Query executed");
				dbConnection.commit();
				log.debug("Query committed");
                                myResult.put("ifSuccessful", true);
                                
                                break;
                                
                            case "GET":
                                
                                preparedQuery = dbConnection.prepareStatement(query);
                                // the original file name is carried in the record's first field
				preparedQuery.setString(1, (String) fileToStoreFields.get("stored_file_name"));
				
                                rs = preparedQuery.executeQuery();
                                rowCounter = 0;
                                
                                // Every matching row overwrites the same four keys, so with two
                                // matches rowCounter ends at 2 and the map holds the second row's
                                // values.
                                while ( rs.next() ){
                                    rowCounter++;
                                    myResult.put("original_file_name", rs.getString("original_file_name"));
                                    myResult.put("stored_file_name", rs.getString("stored_file_name"));
                                    myResult.put("md5_checksum", rs.getString("md5_checksum"));
                                    myResult.put("relative_path", rs.getString("relative_path"));
                                }
                                
                                // Zero rows sets the flag false but leaves any column keys written
                                // by an earlier successful GET on this instance.
                                if (rowCounter == 0) {
                                    log.debug("GET: query successfully executed. File not found");
                                    myResult.put("ifSuccessful", false);
                                }
                                else {
				
				log.debug("GET: query successfully executed. File found");
				
				myResult.put("ifSuccessful", true);
                                
                                }
                                
                                break;
                                
                            case "DELETE":
                                
                                preparedQuery = dbConnection.prepareStatement(query);
                                preparedQuery.setString(1, (String) fileToStoreFields.get("stored_file_name"));

				preparedQuery.executeUpdate();

				dbConnection.commit();
                                myResult.put("ifSuccessful", true);
                                break;
                                
                            case "GET_PUT_REQ":
                                
                                preparedQuery = dbConnection.prepareStatement(query);
				preparedQuery.setString(1, (String) fileToStoreFields.get("stored_file_name"));
				
                                rs = preparedQuery.executeQuery();
                                rowCounter = 0;
                                
                                while ( rs.next() ){
                                    rowCounter++;
                                    // storedFileID is copied under the stored_file_name key, so
                                    // callers read the stored name through the same key for both
                                    // kinds of lookup.
                                    myResult.put("stored_file_name", rs.getString("storedFileID"));
                                    myResult.put("nodeID", rs.getString("nodeID"));
                                }
                                
                                if (rowCounter == 0) {
                                    log.debug("GET_PUT_REQ: query successfully executed. File " + fileToStoreFields.get("stored_file_name") + " not found");
                                    myResult.put("ifSuccessful", false);
                                }
                                else {
				
				log.debug("GET_PUT_REQ: query successfully executed. File " + fileToStoreFields.get("stored_file_name") + " found");
				
				myResult.put("ifSuccessful", true);
                                
                                }
                                
                                break;
                                
                            case "SET_PUT_REQ":
                                
                                log.debug("Going to prepare query for SET operation");
				preparedQuery = dbConnection.prepareStatement(query);
				preparedQuery.setString(1, (String) fileToStoreFields.get("nodeID"));
				preparedQuery.setString(2, (String) fileToStoreFields.get("stored_file_name"));
				log.debug("Going to execute query");
				preparedQuery.executeUpdate();
				log.debug("Query executed");
				dbConnection.commit();
				log.debug("Query committed");
                                myResult.put("ifSuccessful", true);
                                
                                break;
                            
                            default:
                                
                                // The flag is set before throwing; the exception is not an
                                // SQLException, so it skips the catch below and leaves through
                                // finally.
                                myResult.put("ifSuccessful", false);
                                //Wrong operation to DB specified: generate an exception message
                                new ExceptionMessage();
                                log.fatal( ExceptionMessage.getMessage( "DB_OPERATION_NOT_RECOGNIZED" ) );
				throw new VOSpaceBackendException( ExceptionMessage.getMessage( "DB_OPERATION_NOT_RECOGNIZED" ) );    
                            }

			// Re-enabling autocommit ends the open transaction, so for the read cases, which never
			// call commit, their transaction is committed here under JDBC rules.
			dbConnection.setAutoCommit(true);
                        dbConnection.close();

		} catch (SQLException e) {

			log.error("SQLException exception executing SET file" + e.getMessage());
			// On a SQL error the work is rolled back and the shared map is returned with the flag
			// set false.
			myResult.put("ifSuccessful", false);
			// Rollback undoes this call's uncommitted work; if rollback itself throws, that
			// SQLException reaches the caller after finally runs.
			dbConnection.rollback();

		} finally {

			// The finally block runs on success, on an SQL error and on a thrown backend exception
			// alike, so the statement and connection are released on every path out of the try.
			if (preparedQuery != null) {

                            preparedQuery.close();

			}

			if (dbConnection != null) {

                            dbConnection.close();

			}

		}

		// Returns the instance's own map, the same object every public method hands back.
		return myResult;

	}

	/**
	 * Each call looks up the DataSource again and takes a new connection from it; the caller owns
	 * that connection and must close it.
	 */
	private Connection getDBConnection() throws SQLException, VOSpaceBackendException {

		DataSource ds = getDataSource();
		Connection dbConnection = ds.getConnection();
		return dbConnection;

	}

	/**
	 * Looks up java:comp/env and then jdbc/cadctest through JNDI on every call; because the method
	 * is protected, a subclass can override it to supply a different DataSource.
	 */
	protected DataSource getDataSource() throws VOSpaceBackendException {

		DataSource ds = null;
		try {

			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");
			String vosNodesDataSourceName = "jdbc/cadctest";
			ds = (DataSource) envContext.lookup(vosNodesDataSourceName);

		} catch (NamingException ex) {

			// Any NamingException is logged and rethrown as VOSpaceBackendException, so callers
			// never receive the naming error directly.
			log.fatal(ex);
                        new ExceptionMessage();
			throw new VOSpaceBackendException( ExceptionMessage.getMessage( "DATABASE_DRIVER_NOT_FOUND" ) );

		}

		return ds;
	}

        
}
