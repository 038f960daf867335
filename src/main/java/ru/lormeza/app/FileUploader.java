/*
 * Spring MVC controller that stores uploaded files, serves them back, loads a metadata XML into
 * tables and renders report templates. Attachments are saved in the filelinks directory under the
 * id of their filelinks row, while their metadata is written through TableService.doAction. Other
 * uploads, with Excel files first converted by ExcelToXml into UTF-8 XML bytes, go to
 * TableService.uploadFile. Report templates and their YARG XML definitions live in the reports
 * directory. Both directories are looked up lazily through JNDI and cached in fields, and
 * fileInDirectory confines file names to them before files are read, written or deleted.
 */
package ru.lormeza.app;

import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.thirdparty.guava.common.base.Charsets;
import com.haulmont.yarg.formatters.factory.DefaultFormatterFactory;
import com.haulmont.yarg.loaders.factory.DefaultLoaderFactory;
import com.haulmont.yarg.loaders.impl.SqlDataLoader;
import com.haulmont.yarg.reporting.DataExtractorImpl;
import com.haulmont.yarg.reporting.ReportOutputDocument;
import com.haulmont.yarg.reporting.Reporting;
import com.haulmont.yarg.reporting.RunParams;
import com.haulmont.yarg.structure.Report;
import com.haulmont.yarg.structure.xml.impl.DefaultXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.lormeza.services.TableService;

@Controller
public class FileUploader {
    /**
     * Cached directory paths; each is null until its getter first runs, and stays null if the JNDI
     * lookup fails.
     */
    String pathReports, pathFilelinks;
    
    @Autowired private TableService tableService;
    @Autowired private ApplicationContext applicationContext;
    
    @PersistenceContext private EntityManager em;

    /**
     * Transactional so that the metadata procedures and every insert made while parsing commit or
     * roll back together; Spring rolls back on the runtime exception loadXml throws.
     */
    @PostMapping( "/ConfigLoad" )
    @Transactional
    public String uploadMetadata(
        @RequestParam( "FILE" ) MultipartFile file, 
        RedirectAttributes redirectAttributes
    ) throws IOException {
        loadXml( file.getInputStream() );
        return "redirect:/";
    }
    
    /**
     * Saves each uploaded file into the reports directory under its original name, replacing any
     * file already there.
     */
    @PostMapping( "/uploadReports" )
    public String uploadReports(
        @RequestParam( "FILE" ) ArrayList<MultipartFile> filelist,
        RedirectAttributes redirectAttributes
    ) throws IOException { 
        for ( MultipartFile bfile : filelist ) {
            String filename = bfile.getOriginalFilename();
            // keep only the last path element so uploads stay inside the reports directory
            File file = new File( getPathReports() + File.separator + new File( filename ).getName() );
            deleteFileIfExists( file );
            bfile.transferTo( file );
        }
        return "redirect:/";
    }
    
    /**
     * Takes one of two paths: the file becomes a filelinks attachment when the table is filelinks,
     * or when the code is filelinksid and a non-blank id is given; otherwise, with a non-blank id,
     * the content goes to tableService.uploadFile.
     */
    @PostMapping( "/uploadFile" )
    public String uploadFile( 
        @RequestParam( "ID" ) String id, 
        @RequestParam( "CODE" ) String code,
        @RequestParam( "TABLE" ) String table,
        @RequestParam( "FILE" ) MultipartFile file, 
        RedirectAttributes redirectAttributes
    ) throws IOException { 
        String fileid = null;
        String filename = file.getOriginalFilename();
        if ( table != null && code != null ) {
            if ( table.equalsIgnoreCase( "filelinks" ) || ( code.equalsIgnoreCase( "filelinksid" ) && id != null && !id.trim().isEmpty() ) ) {
                // An existing filelinks row is reused only when its own id is given; otherwise a
                // new row described by the file name is inserted, and the value doAction returns
                // is used as its id. For example, table "orders", code "filelinksid", id "7"
                // inserts a new row, stores the file under that row's id and then links order 7 to
                // it.
                fileid = ( table.equalsIgnoreCase( "filelinks" ) && id != null && !id.trim().isEmpty() ) ? 
                    id : tableService.doAction( "Insert", "filelinks", "{\"description\":" + JSONObject.quote( filename ) + "}", null );
                // The stored file is named by the filelinks id alone; the original name is kept
                // only in the row.
                File newfile = fileInDirectory( getPathFilelinks(), fileid );
                deleteFileIfExists( newfile );
                file.transferTo( newfile );
                String docdate = new SimpleDateFormat("yyyy-MM-dd").format( new Date() );
                // Size is read from the stored file after the transfer, and docdate is the
                // server's current day.
                tableService.doAction( "Update", "filelinks", 
                                "{\"id\":" + JSONObject.quote( fileid ) + ",\"filename\":" + JSONObject.quote( filename ) + ",\"size\":" + newfile.length() + ",\"docdate\":\"" + docdate + "\"}", null );
                if ( !table.equalsIgnoreCase( "filelinks" ) ) {
                    tableService.doAction( "Update", table, "{\"id\":" + JSONObject.quote( id ) + ",\"filelinksid\":" + JSONObject.quote( fileid ) + "}", null );
                }
            }
        }
        // Reached only when no attachment was stored. ".xlsx" is tested first because a name
        // containing ".xlsx" also contains ".xls".
        if ( fileid == null && id != null && !id.trim().isEmpty() ) {
            if ( filename.toLowerCase().contains( ".xlsx" ) ) {
                tableService.uploadFile( id, code, table, filename, new ExcelToXml().parseXlsx( file.getInputStream() ).getBytes( Charsets.UTF_8 ) );
            } else if ( filename.toLowerCase().contains( ".xls" ) ) {
                tableService.uploadFile( id, code, table, filename, new ExcelToXml().parseXls( file.getInputStream() ).getBytes( Charsets.UTF_8 ) );
            } else {
                tableService.uploadFile( id, code, table, filename, file.getBytes() );
            }
        }
        return "redirect:/";
    }
    
    /**
     * Re-reads an already stored attachment from disk and passes it to tableService.uploadFile the
     * same way uploadFile's second path does, with a null code.
     */
    @RequestMapping( value = "/fileToFilebuffer", method = RequestMethod.GET )
    public String fileToFilebuffer(
        @RequestParam( "id" ) String id, 
        @RequestParam( "table" ) String table,
        RedirectAttributes redirectAttributes
    ) throws IOException {
        String fileid = null;
        String filename = "";
        try {
            if ( table.equalsIgnoreCase( "filelinks" ) ) {
                fileid = id;
            } else {
                // Fetches the filelinksid of the given row through a one-row id filter and reads
                // it from the first JSON object of the result.
                fileid = new JSONArray( tableService.getDataTable( table, 1, 1, "filelinksid", null, null, "{\"id\":[\"" + id + "\"]}", null, null, null, null ) ).getJSONObject( 0 ).getString( "filelinksid" );
            }
            // The original file name is needed only to choose the conversion; the bytes come from
            // the file named by fileid.
            filename = new JSONArray( tableService.getDataTable( "filelinks", 1, 1, "filename", null, null, "{\"id\":[\"" + fileid + "\"]}", null, null, null, null ) ).getJSONObject( 0 ).getString( "filename" );
        } catch ( JSONException | NullPointerException ex ) {
            // no row or no file: getDataTable answers null
            Logger.getLogger( FileUploader.class.getName() ).log( Level.SEVERE, null, ex );
            fileid = null;
        }
        // After a failed lookup nothing is uploaded, and the request still redirects to the start
        // page.
        if ( fileid != null ) {
            File file = fileInDirectory( getPathFilelinks(), fileid );
            if ( filename.toLowerCase().contains( ".xlsx" ) ) {
                tableService.uploadFile( id, null, table, filename, new ExcelToXml().parseXlsx( new FileInputStream( file ) ).getBytes( Charsets.UTF_8 ) );
            } else if ( filename.toLowerCase().contains( ".xls" ) ) {
                tableService.uploadFile( id, null, table, filename, new ExcelToXml().parseXls( new FileInputStream( file ) ).getBytes( Charsets.UTF_8 ) );
            } else {
                tableService.uploadFile( id, null, table, filename, FileUtils.readFileToByteArray( file ) );
            }
        }
        return "redirect:/";
    }
    
    /**
     * Sends a stored file as a download; the id and table parameters must both be present.
     */
    @RequestMapping( value = "/loadFile", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<byte[]> loadFile( WebRequest webRequest ) throws IOException {
        Map<String, String[]> params = webRequest.getParameterMap();
        String fileid = "";
        String filename = "";
        String id    = params.get( "id" )[0];
        String table = params.get( "table" )[0];
        byte[] contents = "".getBytes( "UTF-8" );
        try {
            if ( table.equalsIgnoreCase( "filebuffer" ) ) {
                // Picks the newest filebuffer row (highest id) for the given cid and lets the
                // database function turn the stored content into text; with no rows, the name and
                // content stay empty.
                String stmt = "select filename, P_SYSTEM_FILE_TO_TEXT(bfile) as cfile from filebuffer where cid = ? order by id desc";
                Query query = em.createNativeQuery( stmt );
                // The id must parse as a long, otherwise Long.parseLong throws
                // NumberFormatException.
                query.setParameter( 1, Long.parseLong( id ) );
                List<Object[]> files = query.getResultList();
                if ( files.size() > 0 ) {
                    filename = String.valueOf( files.get( 0 )[0] );
                    contents = String.valueOf( files.get( 0 )[1] ).getBytes( "UTF-8" );
                }
            } else {
                if ( table.equalsIgnoreCase( "filelinks" ) ) {
                    fileid = id;
                } else {
                    fileid = new JSONArray( tableService.getDataTable( table, 1, 1, "filelinksid", null, null, "{\"id\":[\"" + id + "\"]}", null, null, null, null ) ).getJSONObject( 0 ).getString( "filelinksid" );
                }
                filename = new JSONArray( tableService.getDataTable( "filelinks", 1, 1, "filename", null, null, "{\"id\":[\"" + fileid + "\"]}", null, null, null, null ) ).getJSONObject( 0 ).getString( "filename" );
                contents = FileUtils.readFileToByteArray( fileInDirectory( getPathFilelinks(), fileid ) );
            }
        } catch ( JSONException | NullPointerException ex ) {
            Logger.getLogger( FileUploader.class.getName() ).log( Level.SEVERE, null, ex );
        }
        HttpHeaders headers = new HttpHeaders();
        // The RFC 5987 filename* form with a percent-encoded UTF-8 name keeps non-ASCII file names
        // intact.
        headers.set( "Content-Disposition", "attachment; filename*=UTF-8''" + UriUtils.encode( filename ) );
        String ext = FilenameUtils.getExtension( filename );
        // The media type is built from the extension, e.g. "a.pdf" gives application/pdf; a name
        // without an extension gives application/txt.
        headers.setContentType( MediaType.parseMediaType( "application/" + ( ( ext != null && !ext.isEmpty() ) ? ext : "txt" ) ) );
        headers.setContentLength( contents.length );
        headers.setCacheControl( "must-revalidate, post-check=0, pre-check=0" );
        return new ResponseEntity<byte[]>( contents, headers, HttpStatus.OK );
    }
    
    /**
     * Expects the ids as a JSON-style list such as "[3,5]": both rows are removed in one Delete
     * action, then the files "3" and "5" are deleted; a bare id like "4" works too, since there
     * are no brackets to strip.
     */
    public void deleteFile( String idlist ) {
        if ( idlist != null && !idlist.trim().isEmpty() ) {
            tableService.doAction( "Delete", "filelinks", "{\"id\":" + idlist + "}", null );
            for ( String name : idlist.replace("[", "").replace("]", "").split(",") ) {
                try {
                    File file = fileInDirectory( getPathFilelinks(), name );
                    deleteFileIfExists( file );
                } catch ( IOException ex ) {
                    Logger.getLogger( FileUploader.class.getName() ).log( Level.SEVERE, null, ex );
                }
            }
        }
    }
    
    /**
     * Resolves both paths canonically (resolving ".." and links) and rejects names that end up at
     * the directory itself or outside it. With dir "/data/files", "../x" resolves to "/data/x" and
     * is rejected, and an empty name equals the base and is rejected too. Path.startsWith compares
     * whole name elements, so "/data/files2" does not count as inside. The unresolved File is
     * returned.
     */
    private File fileInDirectory( String dir, String name ) throws IOException {
        File base = new File( dir + File.separator ).getCanonicalFile();
        File file = new File( dir + File.separator + name );
        File target = file.getCanonicalFile();
        if ( target.equals( base ) || !target.toPath().startsWith( base.toPath() ) ) {
            throw new IOException( "Invalid file name: " + name );
        }
        return file;
    }
    
    /**
     * After a failed first delete, retries up to eleven more times with one second between
     * attempts, so it can block for about eleven seconds; if the file is still present it returns
     * without signalling.
     */
    private void deleteFileIfExists( File file ) {
        int i = 0;
        if ( file.exists() ) {
            if ( !file.delete() ) { 
                // the file may still be held by an unreleased stream; retry for a while
                System.gc();
                do {
                    if ( file.delete() ) {
                        return;
                    }
                    i++;
                    try {
                        Thread.sleep( 1000 );
                    } catch ( InterruptedException ex ) {
                        Logger.getLogger( FileUploader.class.getName() ).log( Level.SEVERE, null, ex );
                    }
                } while ( i <= 10 );
            }
        }
    }
    
    /**
     * Order matters: the metaclass data is cleaned first, the XML inserts its elements, and the
     * three create, cache and init procedures run only after parsing has finished without error.
     */
    public void loadXml( InputStream xmlData ) {
        tableService.doAction( "procedure", "p_system_metaclass_clean", null, null );
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating( true );
        factory.setNamespaceAware( false );
        try {
            // With DOCTYPE declarations disallowed, a document carrying a DTD fails to parse, and
            // external entities are never resolved.
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            SAXParser parser = factory.newSAXParser();
            parser.parse( xmlData, new XMLParser() );
        } catch ( ParserConfigurationException | SAXException | IOException e ) {
            // the metadata was cleaned above: undo the load (the caller's transaction) instead of creating tables from a part
            throw new IllegalStateException( e );
        }
        tableService.doAction( "procedure", "p_system_tables_create", null, null );
        tableService.doAction( "procedure", "p_system_tables_cache", null, null );
        tableService.doAction( "procedure", "p_system_units_init", null, null );
    }

    /**
     * Stores each XML element as a metaclass row and each of its other attributes as a
     * metaclassprops row. nodes_id is a stack holding the ids of the currently open elements, and
     * pos counts the children already seen under each parent id.
     */
    class XMLParser extends DefaultHandler {
        
        LinkedList<String> nodes_id = new LinkedList<>();
        HashMap<String, Integer>  pos = new HashMap<>();
        String jsondata;
        
        private String saveElement( String tablename, String jsondata ) {
            return tableService.doAction( "insert", tablename, jsondata, null );
        }
        
        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
            // get_field returns text with a leading comma, e.g. ,"classnode":"table"; substring(1)
            // drops it for the first field only.
            jsondata = get_field( "classnode", qName ).substring( 1 );
            
            if ( !nodes_id.isEmpty() ) {
                jsondata += get_field( "hid", nodes_id.getLast() );
                // Position is the 1-based order among siblings: the second child of a parent gets
                // 2; a root element always gets 1.
                Integer position = pos.get( nodes_id.getLast() );
                if ( position == null ) {
                    position = 1;
                } else {
                    position += 1;
                }
                pos.put( nodes_id.getLast(), position );
                jsondata += get_field( "position", position.toString() );
            } else {
                jsondata += get_field( "position", "1" );
            }

            // get_field returns an empty string for a null value, so a missing id or name
            // attribute simply leaves that field out of the row.
            jsondata += get_field( "code", attributes.getValue( "id" ) );
            jsondata += get_field( "name", attributes.getValue( "name" ) );
            
            // The id returned by the insert is pushed so that child elements use it as hid and
            // this element's properties use it as metaclassid.
            nodes_id.addLast( saveElement( "metaclass", "{" + jsondata + "}" ) );

            for ( int i = 0; i < attributes.getLength(); i++ ) {
                String name = attributes.getQName( i );
                // For example, <t id="a" name="b" kind="c"> stores one property row with propnode
                // "kind" and strvalue "c".
                if ( !name.equals( "name" ) && !name.equals( "id" ) ) {
                    jsondata = get_field( "metaclassid", nodes_id.getLast() ).substring( 1 );
                    jsondata += get_field( "propnode", name );
                    jsondata += get_field( "strvalue", attributes.getValue( name ) );
                    saveElement( "metaclassprops", "{" + jsondata + "}" );
                }
            }
        }

        @Override
        public void endElement ( String uri, String localName, String qName ) throws SAXException {
            // Pops this element's id so its parent is on top again; SAX pairs each end with its
            // start.
            nodes_id.removeLast();
        }
        
        private String get_field( String code, String value ) {
            if ( value != null ) {
                return ",\"" + code + "\":" + JSONObject.quote( value );
            } else {
                return( "" );
            }
        }

    }
    
    /**
     * Renders a report from the template named by the template parameter, using the YARG
     * definition file with the same base name, and returns it as a download; the template,
     * nullable and procedure parameters must all be present.
     */
    @RequestMapping( value = "/report", method = RequestMethod.GET )
    @ResponseBody
    public ResponseEntity<byte[]> getReport( WebRequest webRequest ) throws IOException {
        Map<String, String[]> params = webRequest.getParameterMap();
        String template  = params.get( "template" )[0];
        String nullable  = params.get( "nullable" )[0];
        String procedure = params.get( "procedure" )[0];
        String procparams = "";
        
        Map<String,Object> data = new HashMap<>();
        for ( Map.Entry<String, String[]> entry : params.entrySet() ){
            // ISO dates (yyyy-MM-dd) are passed to the report as dd.MM.yyyy
            if ( entry.getValue()[0].matches( "[0-9]{4}-(0[1-9]|1[012])-(0[1-9]|1[0-9]|2[0-9]|3[01])" ) ) {
                // substring(8) is the day, (5,7) the month and (0,4) the year; only the first
                // value of each request parameter is used.
                data.put( entry.getKey(), entry.getValue()[0].substring( 8 ) + "." + entry.getValue()[0].substring( 5, 7 ) + "." + entry.getValue()[0].substring( 0, 4 ) );
            } else {
                data.put( entry.getKey(), entry.getValue()[0] );
            }
        }
        // Set after copying, so it replaces any uid sent in the request.
        data.put( "uid", String.valueOf( tableService.getUser() ) );
        
        if ( !procedure.isEmpty() ) {
            procparams = "";
            for ( Map.Entry<String,Object> item : data.entrySet() ) {
                // Builds a flat JSON object of every entry as a string, with "clear" always forced
                // to "true"; the key order follows HashMap iteration.
                procparams += ",\"" + item.getKey() + "\":\"" + ( ( item.getKey().equals( "clear" ) ) ? "true" : item.getValue() ) + "\"";
            }
            procparams = "{" + procparams.substring( 1 ) + "}";
        }
        
        // Base name up to the first dot: "sales.xlsx" gives "sales.xml" and "a.b.xlsx" gives
        // "a.xml"; a template without a dot makes substring throw.
        String filename = template.substring( 0, template.indexOf( "." ) ) + ".xml";
        
        File file = fileInDirectory( getPathReports(), filename );
        // Called only for its check: throws IOException if the template name escapes the reports
        // directory.
        fileInDirectory( getPathReports(), template );
        String sData = FileUtils.readFileToString( file );
        // 11 is the length of "<templates>", so the generated DEFAULT template goes right after
        // the opening tag and everything up to "</templates>" is replaced. Its output type is the
        // text after the template's first dot, e.g. "xlsx".
        sData = sData.substring( 0, sData.indexOf( "<templates>" ) + 11 ) +
                String.format(
                  "<template code=\"DEFAULT\" documentName=\"%s\" documentPath=\"%s\" outputType=\"%s\" outputNamePattern=\"%s\"/>", 
                  template, 
                  getPathReports() + File.separator + template,
                  template.substring( template.indexOf( "." ) + 1 ),
                  template
                ) + sData.substring( sData.indexOf( "</templates>" ) );
        Report report = new DefaultXmlReader().parseXml( sData );
       
        Reporting reporting = new Reporting();
        reporting.setFormatterFactory( new DefaultFormatterFactory() );
        
        DataSource ds = (DataSource) applicationContext.getBean( "dataSource" );
        DefaultLoaderFactory loaderFactory = new DefaultLoaderFactory().setSqlDataLoader( new SqlDataLoader( ds ) );
        DataExtractorImpl dataExtractor = new DataExtractorImpl( loaderFactory );
        // Only a case-insensitive "true" enables empty rows for bands that select no data.
        dataExtractor.setPutEmptyRowIfNoDataSelected( ( nullable != null && nullable.equalsIgnoreCase( "true" ) ) );
        reporting.setDataExtractor( dataExtractor );
        reporting.setLoaderFactory( loaderFactory );

        ReportOutputDocument reportOutputDocument = reporting.runReport( new RunParams( report ).params( data ) );
        byte[] contents = reportOutputDocument.getContent();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType( MediaType.parseMediaType( "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" ) );
        headers.set( "Content-Disposition", "attachment; filename*=UTF-8''" + UriUtils.encode( template ) );
        headers.setContentLength( contents.length );
        headers.setCacheControl(  "must-revalidate, post-check=0, pre-check=0" );
        ResponseEntity<byte[]> response = new ResponseEntity<byte[]>( contents, headers, HttpStatus.OK );
        // The procedure runs only after the report has been rendered, so its changes do not appear
        // in this output.
        if ( !procedure.isEmpty() ) {
            tableService.doAction( "procedure", procedure, procparams, null );
        }
        return response;
    }
    
    /**
     * Looks up java:comp/env/reports.dir once, creates the directory if needed and caches the
     * path; after a NamingException it returns null and tries again on the next call.
     */
    public String getPathReports() {
        if ( pathReports == null ) {
            try {
                Context ctx = new InitialContext();
                Context envCtx = ( Context ) ctx.lookup( "java:comp/env" );
                pathReports = ( String ) envCtx.lookup( "reports.dir" );
                File dir = new File( pathReports );
                if ( !dir.exists() ) {
                    dir.mkdirs();
                }
            } catch ( NamingException ex ) {
                Logger.getLogger( FileUploader.class.getName() ).log( Level.SEVERE, null, ex );
            }
        }
        return pathReports;
    }
    
    /**
     * Same lazy lookup for java:comp/env/filelinks.dir, which holds the attachment files named by
     * filelinks id.
     */
    public String getPathFilelinks() {
        if ( pathFilelinks == null ) {
            try {
                Context ctx = new InitialContext();
                Context envCtx = ( Context ) ctx.lookup( "java:comp/env" );
                pathFilelinks = ( String ) envCtx.lookup( "filelinks.dir" );
                File dir = new File( pathFilelinks );
                if ( !dir.exists() ) {
                    dir.mkdirs();
                }
            } catch ( NamingException ex ) {
                Logger.getLogger( FileUploader.class.getName() ).log( Level.SEVERE, null, ex );
            }
        }
        return pathFilelinks;
    }

}
