/*
 * Carries out each TableService operation by calling a named database stored procedure through the
 * EntityManager. The parameters are positional IN values, so the registration order must match the
 * procedure's signature. Each call returns the procedure's single String result. getDataTable and
 * doAction also pass the current user's id from getUser as their last argument. The class-level
 * @Transactional runs each call in a transaction.
 */
package ru.lormeza.services;

import javax.persistence.EntityManager;
import javax.persistence.ParameterMode;
import javax.persistence.PersistenceContext;
import javax.persistence.StoredProcedureQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.lormeza.model.User;
import ru.lormeza.repositories.UserRepository;

@Service
@Transactional
public class TableServiceImpl implements TableService {
    
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private UserRepository userRepo;
    
    @Override
    public String getDataTable(String tablename, Integer page, Integer limit, String select, String where, String order,
            String condLike, String condMin, String condMax, String visible, String unit) {
        
        // Twelve positional parameters: table name, page, limit, select, where, order,
        // like/min/max conditions, visible, unit and user id.
        StoredProcedureQuery proc = em.createStoredProcedureQuery("p_system_get_data_table");
        proc.registerStoredProcedureParameter(1, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(2, Integer.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(3, Integer.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(4, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(5, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(6, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(7, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(8, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(9, String.class, ParameterMode.IN);        
        proc.registerStoredProcedureParameter(10, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(11, Long.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(12, Long.class, ParameterMode.IN);
        
        proc.setParameter(1, tablename);
        proc.setParameter(2, page);
        proc.setParameter(3, limit);
        proc.setParameter(4, select);
        proc.setParameter(5, where);
        proc.setParameter(6, order);
        proc.setParameter(7, condLike);
        proc.setParameter(8, condMin);
        proc.setParameter(9, condMax);
        proc.setParameter(10, visible);
        // A null unit is sent as SQL null; a non-numeric unit throws NumberFormatException before
        // the procedure is called.
        proc.setParameter(11, unit != null ? Long.parseLong(unit) : null);
        proc.setParameter(12, getUser());
        
        // The cast assumes the procedure returns text, which AppEventListener reads as a JSON
        // array.
        return (String)proc.getSingleResult();        
    }
    
    @Override
    public String doAction(String action, String objectname, String jsondata, String unit) {
        
        // Sends the action name, object name and JSON payload, together with the parsed unit and
        // the caller's user id.
        StoredProcedureQuery proc = em.createStoredProcedureQuery("p_system_action_do_client");
        proc.registerStoredProcedureParameter(1, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(2, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(3, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(4, Long.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(5, Long.class, ParameterMode.IN);

        proc.setParameter(1, action);
        proc.setParameter(2, objectname);
        proc.setParameter(3, jsondata);
        proc.setParameter(4, unit != null ? Long.parseLong(unit) : null);
        proc.setParameter(5, getUser());

        return (String)proc.getSingleResult();
    }
    
    @Override
    public String uploadFile(String id, String code, String tablename, String filename, byte[] bfile) {
    
        // Unlike the other calls, no user id is passed. The id is parsed without a null check, so
        // a null or non-numeric id throws NumberFormatException.
        StoredProcedureQuery proc = em.createStoredProcedureQuery("p_system_file_upload");
        proc.registerStoredProcedureParameter(1, Long.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(2, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(3, String.class, ParameterMode.IN);
        proc.registerStoredProcedureParameter(4, String.class, ParameterMode.IN);
        // Registered as byte[] so the file content goes to the procedure as binary.
        proc.registerStoredProcedureParameter(5, byte[].class, ParameterMode.IN);
        
        proc.setParameter(1, Long.parseLong(id));
        proc.setParameter(2, code);
        proc.setParameter(3, tablename);
        proc.setParameter(4, filename);
        proc.setParameter(5, bfile);
        
        return (String)proc.getSingleResult();
    }
    
    @Override
    public Long getUser() {
        
        // Without an Authentication in the security context, such as during startup seeding, user
        // id 1 is used.
        if (SecurityContextHolder.getContext().getAuthentication() == null)
            return 1L;
        else
            return userRepo.findByUsername(SecurityContextHolder.getContext().getAuthentication().getName()).get().getId();
    }
}
