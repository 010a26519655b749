package storage;

import entries.CardRow;
import entries.Event;
import entries.KeyValueRow;
import model.Config;
import data.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Api interface for File store.
 *
 */
public interface FileStore {
  /**
   * This function is called to initialize the storage.
   * 
   * @throws StoreClient - In case of error
   */
  public void initialize() throws StoreClient;
  
  /**
   * Add a record in database.
   * 
   * @param key - String
   * @param keyValue - String
   * @param serialNumber - String
   * @throws StoreClient - In case of error
   */
    public void register(String key , String keyValue, String serialNumber) throws StoreClient;
    
    
    /**
     * This function is called to insert a configuration.
     * 
     * @param id file id
     * @param config configuration
     * @throws StoreClient - In case of error
     */
    public void storeConfig(final String id, Config config) throws StoreClient;
    
    /**
     * This function checks if file exists in database.
     * 
     * @param id - id
     * @return true if it exists, false otherwise
     * @throws StoreClient - In case of error
     */
    public boolean isRegistered(String id) throws StoreClient;
    
    
    /**
     * Counts rows in the named table; like the other storage calls, failures surface as
     * StoreClient.
     */
    public int countFiles(String tableName) throws StoreClient;
    
    /**
     * This function deletes all files in database.
     * 
     * @throws StoreClient - In case of db error
     */
    public void clearAll() throws StoreClient;
    
    /**
     * This function lists all available file IDs in database.
     * 
     * @return - the list
     * @throws StoreClient - In case of db error
     */
    public ArrayList<CardRow> listFiles(String tableName) throws StoreClient;
    
    
    /**
     * This function returns the entry for a key and value.
     * @param key - String
     * @param keyValue - String
     * @return the entry
     * @throws StoreClient - In case of db error
     */
    public KeyValueRow findFile(final String key , final String keyValue) throws StoreClient;
    
    
    /**
     * This function commits the current transaction.
     * 
     * @throws StoreClient - On error
     */
    public void commit() throws StoreClient;
    
    /**
     * This function resets the current transaction.
     * 
     * @throws StoreClient - On error
     */
    public void reset() throws StoreClient;
    
    /**
     * This function removes files from database.
     * 
     * @param id - the entry to delete
     * @throws StoreClient - If a db error occurs
     */
    public void remove(String id) throws StoreClient;
    
    
    /**
     * This function removes a property for certain file id.
     * 
     * @param id File id
     * @param key - the key to look for
     * @throws StoreClient - In case of db error
     */
    public void removeMapping(String id, String key) throws StoreClient;
    
    
    
    /**
     * This function returns created events for certain file id.
     *
     * @param id file id
     * @return - list of events
     * @throws StoreClient - In case of db error
     */
    public List<Event> listEvents(final String id) throws StoreClient;
    
    
    
    
    /**
     * The position is an int index paired with a file id; listIds below returns integers for the
     * same id.
     */
    public KeyValueRow findFileAt(final String id , final int position) throws StoreClient;
    
    public List<Integer> listIds(final String id) throws StoreClient;
    
    /**
     * The state is passed as an Event, the same type listEvents returns.
     */
    public void setState(final String id , final Event state) throws StoreClient;

    public int getStatusCode(final String id)throws StoreClient;
    
    /**
     * Neither setHelper nor attachHelper declares StoreClient, so handing over a helper reports no
     * storage error.
     */
    public void setHelper(DatabaseHelper databaseHelper);

    /**
     * Timestamps are long values; getTimestamp is keyed by id while setTimestamp is keyed by
     * filename.
     */
    public long getTimestamp(final String id)throws StoreClient;
    
    public void attachHelper(DatabaseHelper databaseHelper);
    
    /**
     * Insertion takes a data.Card but updateRecord takes an entries.CardRow, so callers hold
     * both forms.
     */
    public long insertRecord(final String filename , final Card  record)throws StoreClient;
    
    
    public void deleteRecord(final String id)throws StoreClient;
    
    public void updateRecord(final String id , final CardRow record)throws StoreClient;

    /**
     * Flags are looked up by file id plus an int record number.
     */
    public int getFlags(final String id, final int record)throws StoreClient;

    public void setTimestamp(final String filename, final long time)throws StoreClient;
    
}
