/*
 * Checks that SpreadsheetMaker.create builds a Sheets API Spreadsheet with the given title and a
 * single sheet whose one grid starts at A1 and holds the rows in order.
 */
package app.qr.qrcode.qrscanner.data.model;

import static org.junit.Assert.assertEquals;

import com.google.api.services.sheets.v4.model.GridData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SpreadsheetMakerGridTest {

    @Test
    public void rowsAndCellsKeepTheDataSetsOrderFromA1() {
        // Three rows of different length: a header, a two-cell row and a one-cell row.
        Spreadsheet spreadsheet = new SpreadsheetMaker().create("Report", "History", Arrays.asList(
                Arrays.asList("Time", "Content"), Arrays.asList("1", "42"), Collections.singletonList("2")));
        assertEquals("Report", spreadsheet.getProperties().getTitle());
        assertEquals(1, spreadsheet.getSheets().size());
        Sheet sheet = spreadsheet.getSheets().get(0);
        assertEquals("History", sheet.getProperties().getTitle());
        GridData grid = sheet.getData().get(0);
        // Start row and column 0 mean the grid begins at cell A1.
        assertEquals(0, (int) grid.getStartRow());
        assertEquals(0, (int) grid.getStartColumn());
        assertEquals(3, grid.getRowData().size());
        assertEquals("Content", grid.getRowData().get(0).getValues().get(1).getUserEnteredValue().getStringValue());
        assertEquals("42", grid.getRowData().get(1).getValues().get(1).getUserEnteredValue().getStringValue());
        // Short rows are not padded: the last row keeps its one cell.
        assertEquals(1, grid.getRowData().get(2).getValues().size());
    }
}
