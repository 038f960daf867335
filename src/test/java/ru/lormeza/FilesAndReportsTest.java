/*
 * Integration tests for the file upload and download endpoints, procedure calls, Excel-to-XML
 * conversion and report rendering. setUp copies the report templates into a temporary directory
 * and binds both JNDI directory entries to it. It then resets FileUploader's stored paths so the
 * new entries apply. clean empties goods, filelinks and filebuffer. Tests create rows through
 * TableService or the GWT service and call endpoints through MockMvc as admin. They then check the
 * database, files on disk and the returned bytes.
 */
package ru.lormeza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.lormeza.app.ExcelToXml;
import ru.lormeza.app.FileUploader;
import ru.lormeza.gwt.vegaplus.server.GWTServiceImpl;

/** J19, J21 to J24: procedures, the report, report templates, file links and the file buffer. */
@SuppressWarnings("deprecation")
class FilesAndReportsTest extends DatabaseTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private FileUploader fileUploader;
    @TempDir
    File dir;

    @BeforeEach
    void setUp() throws Exception {
        // Templates from ./reports are copied, so uploaded templates and rendered reports use the
        // temporary copy.
        FileUtils.copyDirectory(new File("reports"), new File(dir, "reports"));
        // one JNDI environment for the JVM (it can be installed once), emptied for each test
        SimpleNamingContextBuilder naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        naming.bind("java:comp/env/reports.dir", new File(dir, "reports").getPath());
        naming.bind("java:comp/env/filelinks.dir", new File(dir, "filelinks").getPath());
        // FileUploader's pathReports and pathFilelinks are cleared, so the directories bound just
        // above apply instead of those of an earlier test.
        ReflectionTestUtils.setField(fileUploader, "pathReports", null);
        ReflectionTestUtils.setField(fileUploader, "pathFilelinks", null);
        // Service and TableService calls run for the current security context; MockMvc requests
        // set their own user with with(user(...)).
        loginAs("admin");
    }

    @AfterEach
    void clean() {
        for (String table : Arrays.asList("goods", "filelinks", "filebuffer")) {
            jdbc.update("delete from " + table);
        }
    }

    /**
     * Writes one sheet Лист with cell A1 Болт into the given workbook and returns its bytes:
     * HSSFWorkbook gives .xls and XSSFWorkbook gives .xlsx.
     */
    private static byte[] workbook(Workbook book) throws Exception {
        book.createSheet("Лист").createRow(0).createCell(0).setCellValue("Болт");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        return out.toByteArray();
    }

    @Test
    void proceduresAnswerTextOrAnError() throws Exception {
        // TableService takes its data as a JSON string, while the GWT service takes a map.
        tableService.doAction("Insert", "goods", "{\"code\":\"G1\",\"price\":\"10\"}", null);
        GWTServiceImpl service = servlet("gwtService");
        HashMap<String, String> data = new HashMap<>();
        data.put("percent", "10");
        data.put("ident", "1000000001");
        // A 10 percent raise on a price of 10 gives 11.00, and the answer counts the rows changed.
        assertEquals("Изменено цен: 1", service.doAction("procedure", "p_goods_price_change", data, null));
        data.put("percent", "-100");
        // -100 percent is refused with an error text, and the price check below shows the stored
        // value still at 11.00.
        assertTrue(service.doAction("procedure", "p_goods_price_change", data, null).startsWith("Ошибка: Процент"));
        assertEquals("11.00", jdbc.queryForObject("select cast(price as text) from goods", String.class));
    }

    @Test
    void fileAttachedToARecordDownloadsAndGoesWithItsLink() throws Exception {
        String id = tableService.doAction("Insert", "goods", "{\"code\":\"G1\"}", null);
        // a row with no file: nothing is loaded, and no error page
        assertEquals(0, mvc.perform(get("/loadFile").param("id", id).param("table", "goods").with(user("admin")))
                .andReturn().getResponse().getContentLength());
        // With no file linked, nothing reaches the buffer.
        mvc.perform(get("/fileToFilebuffer").param("id", id).param("table", "goods").with(user("admin")));
        assertEquals(0, jdbc.queryForObject("select count(*) from filebuffer", Integer.class));

        // The bytes include 0 and 255, so any change to binary content would show.
        byte[] bytes = {0, 1, 2, (byte) 255, 10};
        // CODE names the goods column that receives the new link id. The Cyrillic name with quotes
        // must come back unchanged from filelinks.filename.
        mvc.perform(multipart("/uploadFile").file(new MockMultipartFile("FILE", "Отчёт \"1\".bin", null, bytes))
                .param("ID", id).param("CODE", "FILELINKSID").param("TABLE", "goods").with(user("admin")));
        String link = jdbc.queryForObject("select cast(filelinksid as text) from goods", String.class);
        // The stored file is named by the link id in the filelinks directory.
        File stored = new File(dir, "filelinks/" + link);
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
        assertEquals("Отчёт \"1\".bin", jdbc.queryForObject("select filename from filelinks", String.class));

        // For a goods row, loadFile follows its link and returns the stored bytes.
        byte[] loaded = mvc.perform(get("/loadFile").param("id", id).param("table", "goods").with(user("admin")))
                .andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(bytes, loaded);

        // For table filelinks the id is the link id itself, and the buffer row gets that id as
        // cid.
        mvc.perform(get("/fileToFilebuffer").param("id", link).param("table", "filelinks").with(user("admin")));
        assertEquals(1, jdbc.queryForObject("select count(*) from filebuffer where cid = " + link, Integer.class));

        ((GWTServiceImpl) servlet("gwtService")).doAction("Delete", "filelinks", new HashMap<String, String>() {{
            // Delete takes the ids as a bracketed list.
            put("id", "[" + link + "]");
        }}, null);
        // Deleting the link row also removes its file from disk.
        assertFalse(stored.exists());
        assertEquals(0, jdbc.queryForObject("select count(*) from filelinks", Integer.class));
    }

    @Test
    void procedureFileParameterGoesToTheFileBufferAsXmlOfItsCells() throws Exception {
        // With CODE FILE and an empty TABLE, the upload goes into the file buffer under the given
        // ID as XML of its cells, which loadFile then returns.
        mvc.perform(multipart("/uploadFile").file(new MockMultipartFile("FILE", "book.xlsx", null, workbook(new XSSFWorkbook())))
                .param("ID", "1000000007").param("CODE", "FILE").param("TABLE", "").with(user("admin")));
        String xml = mvc.perform(get("/loadFile").param("id", "1000000007").param("table", "filebuffer").with(user("admin")))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(xml.startsWith("<workbook>") && xml.contains("Болт"), xml);
        // The .xls path is checked directly on the converter: cell text is wrapped in CDATA.
        assertTrue(new ExcelToXml().parseXls(new ByteArrayInputStream(workbook(new HSSFWorkbook()))).contains("<![CDATA[Болт]]>"));

        // a sheet name with & and quotes, a cell with ]]>: the XML reads back as they were
        for (Workbook book : Arrays.asList(new HSSFWorkbook(), new XSSFWorkbook())) {
            // ]]> cannot appear inside one CDATA section, so reading a]]>b back shows that the
            // converter handles it; the sheet name tests escaping in an attribute.
            book.createSheet("Цены & \"скидки\"").createRow(0).createCell(0).setCellValue("a]]>b");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            book.write(out);
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            // HSSF bytes go to parseXls and XSSF bytes go to parseXlsx.
            String parsed = book instanceof HSSFWorkbook ? new ExcelToXml().parseXls(in) : new ExcelToXml().parseXlsx(in);
            // The standard DOM parser throws here if the produced XML is malformed.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(parsed)));
            assertEquals("Цены & \"скидки\"", ((Element) doc.getElementsByTagName("sheet").item(0)).getAttribute("name"));
            assertEquals("a]]>b", doc.getElementsByTagName("col").item(0).getTextContent());
        }
    }

    @Test
    void reportTemplatesUploadAndTheReportRendersTheSelectedRows() throws Exception {
        mvc.perform(multipart("/uploadReports").file(new MockMultipartFile("FILE", "Отчет.xlsx", null, new byte[] {1, 2}))
                .with(user("admin")));
        // The template is stored in the reports directory under its upload name; its content is
        // not checked.
        assertTrue(new File(dir, "reports/Отчет.xlsx").exists());

        tableService.doAction("Insert", "goods", "{\"code\":\"G1\",\"name\":\"Болт\",\"qty\":\"5\"}", null);
        tableService.doAction("Insert", "goods", "{\"code\":\"G2\",\"name\":\"Гайка\"}", null);
        tableService.doAction("procedure", "p_report_goods", "{\"name\":\"Бол\",\"clear\":\"false\"}", null);
        // The request names the template, the procedure and its parameters; name Бол matches Болт
        // only, not Гайка.
        byte[] xlsx = mvc.perform(get("/report").param("template", "goods.xlsx").param("nullable", "false")
                .param("procedure", "p_report_goods").param("name", "Бол").param("clear", "false").with(user("admin")))
                .andReturn().getResponse().getContentAsByteArray();
        Workbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx));
        // Row 0 holds the title built from the parameter, and the data rows start at row 2.
        assertEquals("Товары: Бол", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        assertEquals("Болт", book.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
        // A single matching good, so no row follows it.
        assertEquals(null, book.getSheetAt(0).getRow(3));
        // The report leaves no rows behind in reportgoods.
        assertEquals(0, jdbc.queryForObject("select count(*) from reportgoods", Integer.class));
    }
}
