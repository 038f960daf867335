/*
 * Seeds the database when the Spring context is refreshed. It first asks information_schema
 * whether the metaclass table exists. If it does not, it runs schema.sql, then procedures.sql,
 * then loads metadata.xml through FileUploader, in that order, since later steps need what earlier
 * ones create. If the table exists but TableService reports zero metaclass rows, only the
 * procedures and metadata are loaded again. All statements run through the shared EntityManager
 * inside the listener's transaction.
 */
package ru.lormeza.services;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import ru.lormeza.app.FileUploader;

@Component
public class AppEventListener {
    
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private TableService tableService;
    @Autowired
    private FileUploader fileUploader;
    
    @EventListener
    @Transactional
    public void onApplicationStartup(ContextRefreshedEvent e) throws IOException {      
        
        String stmt = "select count(*) from information_schema.tables where table_name = ?";
        
        Query query = em.createNativeQuery(stmt);
        query.setParameter(1, "metaclass");
        // The cast expects the native count(*) result to come back as a BigInteger.
        BigInteger cnt = (BigInteger)query.getSingleResult();

        if (cnt.intValue() < 1) {
            
            // DB schema
            execute(parse("schema.sql", ";"), em);
            // DB procedures
            execute(parse("procedures.sql", "/ "), em);
            // DB metadata
            fileUploader.loadXml(AppEventListener.class.getClassLoader().getResourceAsStream("metadata.xml"));
        } else {
            try {
                // Page 0, limit 0 and a select of "count(*) cnt" make the stored procedure return
                // a JSON array whose first object carries the row count under "cnt".
                int rows = new JSONArray(
                    tableService.getDataTable("metaclass", 0, 0, "count(*) cnt", null, null, null, null, null, null, null)
                ).getJSONObject(0).getInt("cnt");
                
                if (rows == 0) {
                    // DB procedures
                    execute(parse("procedures.sql", "/ "), em);
                    // DB metadata
                    fileUploader.loadXml(AppEventListener.class.getClassLoader().getResourceAsStream("metadata.xml"));
                }
                
            } catch (JSONException ex) {
                // A malformed JSON reply is only logged, so startup goes on without reseeding.
                Logger.getLogger(AppEventListener.class.getName()).log(Level.SEVERE, null, ex);
            }
        }        
    }
    
    void execute(List<String> stmts, EntityManager em) {
        // Each statement is a separate executeUpdate on the caller's EntityManager, so they join
        // the transaction opened by onApplicationStartup.
        stmts.stream().forEach(x-> em.createNativeQuery(x).executeUpdate());
    }
    
    List<String> parse(String resource, String delim) throws IOException {
        
        URL url = AppEventListener.class.getClassLoader().getResource(resource);
        
        String stmts;
        try (InputStream in = url.openStream()) {
            stmts = IOUtils.readLines(in, Charset.forName("UTF-8"))
            .stream().filter(x -> !x.trim().isEmpty())
            .filter(x -> !x.trim().startsWith("--"))
            .filter(x -> !x.trim().startsWith("/*"))
            .filter(x -> !x.trim().startsWith("*"))
            .filter(x -> !x.trim().startsWith("*/"))
            .map(x -> x.replace("::", "\\:\\:"))
            .map(x -> x.replace(":=", "\\:="))
            .map(x -> x.replace(" \\:\\:", "::"))
            .collect(Collectors.joining("\n "));
        }
        
        return Stream.of(stmts.split(delim)).collect(Collectors.toList());
    }
    
}
