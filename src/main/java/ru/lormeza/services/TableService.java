/*
 * Lists the table, action and upload operations, each answering with a String, with units and ids
 * passed in as strings, and getUser for the acting user's id.
 */
package ru.lormeza.services;

public interface TableService {
    
    String getDataTable(String tablename, Integer page, Integer limit, String select, String where, String order,
        String condLike, String condMin, String condMax, String visible, String unit);
    
    String doAction(String action, String objectname, String jsondata, String unit);
    
    String uploadFile(String id, String code, String tablename, String filename, byte[] bfile);
    
    Long getUser();
    
}
