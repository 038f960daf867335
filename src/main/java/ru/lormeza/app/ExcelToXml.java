/*
 * Converts an Excel workbook read from a stream into one XML string made of nested workbook,
 * sheet, row and col elements. parseXlsx reads the .xlsx format through XSSFWorkbook and parseXls
 * reads the binary .xls format through HSSFWorkbook; the two bodies are otherwise identical. Each
 * stored cell is turned into a display string according to its cell type and wrapped in CDATA
 * inside a col element. A row with no stored cells produces no row element. The two formatter
 * fields are shared by every call on an instance, while each call opens and closes its own
 * workbook.
 */
package ru.lormeza.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.format.CellDateFormatter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelToXml {
    
    /**
     * Renders a cell as Excel would display it, using the cell's number format; used for formula
     * results and the fallback case.
     */
    private DataFormatter dataFormat = new DataFormatter();
    /**
     * Excel-style pattern applied to numeric cells whose format marks them as dates; one instance
     * serves both parse methods.
     */
    private CellDateFormatter dateFormat = new CellDateFormatter( "dd.mm.yyyy hh:mm:ss" );
    
    /**
     * Reads the whole stream into memory and builds the XML by repeated string concatenation, so
     * time and memory grow with the number of cells; an unreadable stream surfaces as IOException
     * from the workbook constructor.
     */
    public String parseXlsx( InputStream excelFile ) throws IOException {
        String xmlLine = "";
        // Collects the col elements of the current row; it is cleared after each row so cells
        // never leak into the next row element.
        String colText = "";
        
        XSSFWorkbook workbook = new XSSFWorkbook( excelFile );
        xmlLine += "<workbook>\n";
        
        // Sheet numbers are 1-based (index 0 is written as number="1"); the name is XML-escaped
        // because it lands inside an attribute value.
        for( int sheet = 0; sheet < workbook.getNumberOfSheets(); sheet++ ) {
            Sheet s = workbook.getSheetAt( sheet );
            xmlLine += "  <sheet number=\"" + String.valueOf( sheet + 1 ) + "\" name=\"" + StringEscapeUtils.escapeXml10( s.getSheetName() ) + "\">\n";
            Iterator<Row> ri = s.iterator();
            // The iterator yields only rows physically stored in the sheet, so the row number is
            // taken from getRowNum rather than from a counter, keeping gaps visible in the output.
            while( ri.hasNext() ) {
                Row row = ri.next();
                Iterator<Cell> ci = row.iterator();
                while( ci.hasNext() ) {
                    Cell cell = ci.next();
                    String value = "";
                    switch( cell.getCellTypeEnum() ) {
                        case STRING:
                            value = cell.getStringCellValue(); 
                            break;
                        case NUMERIC:
                            // Excel stores dates as plain numbers, so only the cell's number
                            // format tells a date apart from a number.
                            if ( DateUtil.isCellDateFormatted( cell ) ) {
                                value = dateFormat.format( cell.getDateCellValue() );
                            } else { 
                                // Double's string form is used here, so an integer cell holding 5
                                // is written as "5.0" rather than as its displayed text.
                                value = String.valueOf( cell.getNumericCellValue() );
                            }
                            break;
                        case BOOLEAN:
                            // Boolean cells become the fixed strings "Да" or "Нет" rather than
                            // true or false.
                            value = cell.getBooleanCellValue() ? "Да" : "Нет"; 
                            break;
                        case FORMULA: 
                            // With an evaluator, formatCellValue evaluates the formula and formats
                            // the result, so the output holds the computed value, not the formula
                            // text.
                            final FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
                            value = dataFormat.formatCellValue( cell, evaluator );
                            break;
                        case BLANK: 
                            value = "";
                            break;
                        default: 
                            // Any remaining type, such as an error cell, is formatted without an
                            // evaluator.
                            value = dataFormat.formatCellValue( cell );
                    }
                    // Column number is 1-based and range is the A1 address, e.g. row index 2 and
                    // column index 1 give number="2" range="B3".
                    colText += "      <col number=\"" + String.valueOf( cell.getColumnIndex() + 1 ) + "\" range=\"" + cell.getAddress()  + "\">";
                    // CDATA cannot contain "]]>", so each occurrence is split across two sections:
                    // "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which an XML parser reads
                    // back as "a]]>b".
                    colText = colText + "<![CDATA[" + value.replace( "]]>", "]]]]><![CDATA[>" ) + "]]>";
                    colText = colText + "</col>\n";
                }
                // colText stays empty only when the row iterator yielded no cells, so such rows
                // are left out.
                if ( !colText.isEmpty() ) {
                    xmlLine = xmlLine + "    <row number=\"" + String.valueOf( row.getRowNum() + 1 ) + "\">\n";
                    xmlLine += colText;
                    xmlLine = xmlLine + "    </row>\n";
                }
                colText = "";
            }
            xmlLine += "  </sheet>\n";
        }
        xmlLine += "</workbook>";
        workbook.close();
        
        return xmlLine;
    }
    
    /**
     * Same algorithm as parseXlsx, applied to the binary .xls format; a change to the cell mapping
     * must be made in both bodies to keep the two outputs alike.
     */
    public String parseXls( InputStream excelFile ) throws IOException {
        String xmlLine = "";
        String colText = "";
        
        HSSFWorkbook workbook = new HSSFWorkbook( excelFile );
        xmlLine += "<workbook>\n";
        
        for( int sheet = 0; sheet < workbook.getNumberOfSheets(); sheet++ ) {
            Sheet s = workbook.getSheetAt( sheet );
            xmlLine += "  <sheet number=\"" + String.valueOf( sheet + 1 ) + "\" name=\"" + StringEscapeUtils.escapeXml10( s.getSheetName() ) + "\">\n";
            Iterator<Row> ri = s.iterator();
            while( ri.hasNext() ) {
                Row row = ri.next();
                Iterator<Cell> ci = row.iterator();
                while( ci.hasNext() ) {
                    Cell cell = ci.next();
                    String value = "";
                    switch( cell.getCellTypeEnum() ) {
                        case STRING:
                            value = cell.getStringCellValue(); 
                            break;
                        case NUMERIC:
                            if ( DateUtil.isCellDateFormatted( cell ) ) {
                                value = dateFormat.format( cell.getDateCellValue() );
                            } else { 
                                value = String.valueOf( cell.getNumericCellValue() );
                            }
                            break;
                        case BOOLEAN:
                            value = cell.getBooleanCellValue() ? "Да" : "Нет"; 
                            break;
                        case FORMULA: 
                            final FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
                            value = dataFormat.formatCellValue( cell, evaluator );
                            break;
                        case BLANK: 
                            value = "";
                            break;
                        default: 
                            value = dataFormat.formatCellValue( cell );
                    }
                    colText += "      <col number=\"" + String.valueOf( cell.getColumnIndex() + 1 ) + "\" range=\"" + cell.getAddress()  + "\">";
                    colText = colText + "<![CDATA[" + value.replace( "]]>", "]]]]><![CDATA[>" ) + "]]>";
                    colText = colText + "</col>\n";
                }
                if ( !colText.isEmpty() ) {
                    xmlLine = xmlLine + "    <row number=\"" + String.valueOf( row.getRowNum() + 1 ) + "\">\n";
                    xmlLine += colText;
                    xmlLine = xmlLine + "    </row>\n";
                }
                colText = "";
            }
            xmlLine += "  </sheet>\n";
        }
        xmlLine += "</workbook>";
        workbook.close();
        
        return xmlLine;
    }
}
