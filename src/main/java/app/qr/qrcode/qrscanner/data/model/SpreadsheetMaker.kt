/*
 * Turns a table of strings, given as a list of rows that each hold their cell texts, into a Sheets
 * API Spreadsheet model with a title and a single sheet. create passes the rows down a chain of
 * nested builders, one for each level: sheet, grid, row and cell. The grid starts at row 0, column
 * 0, and each cell holds its text as a user-entered string value. No API call is made here, so the
 * result is only a model object.
 */
package app.qr.qrcode.qrscanner.data.model

import com.google.api.services.sheets.v4.model.CellData
import com.google.api.services.sheets.v4.model.ExtendedValue
import com.google.api.services.sheets.v4.model.GridData
import com.google.api.services.sheets.v4.model.RowData
import com.google.api.services.sheets.v4.model.Sheet
import com.google.api.services.sheets.v4.model.SheetProperties
import com.google.api.services.sheets.v4.model.Spreadsheet
import com.google.api.services.sheets.v4.model.SpreadsheetProperties

class SpreadsheetMaker {

    /**
     * Row and cell order from dataSet is kept, so dataSet[1][2] lands in the second row, third
     * column. Rows may differ in length because each row builds its own cell list. An empty
     * dataSet gives a sheet whose grid has no rows.
     */
    fun create(spreadsheetTitle : String, sheetOneTitle : String, dataSet : List<List<String>>): Spreadsheet {

        val spreadsheet = Spreadsheet()
        val sheetBuilder = SheetBuilder()

        var sheets = ArrayList<Sheet>()

        spreadsheet
            .setProperties(SpreadsheetProperties()
                .setTitle(spreadsheetTitle))

        sheets.add(sheetBuilder.createSheet(sheetOneTitle, dataSet))

        return spreadsheet.setSheets(sheets)
    }

   private class SheetBuilder {

       fun createSheet(title : String, dataSet : List<List<String>> ): Sheet {
           val sheet = Sheet()
           val sheetProps = SheetProperties()

           val gridDataList = ArrayList<GridData>()

           // Offsets 0 and 0 put the first value in the top-left cell, A1.
           val gridData = GridDataBuilder().createGridData(dataSet, 0, 0)

           sheetProps.title = title
           sheet.properties = sheetProps

           gridDataList.add(gridData)
           return sheet.setData(gridDataList)
       }
   }

    private class GridDataBuilder {

        fun createGridData(dataSet: List<List<String>>, startRow: Int, startColumn: Int) : GridData {
            val gridData = GridData()

            val rowDataList = ArrayList<RowData>()
            val rowDataBuilder = RowDataBuilder()

            gridData.startRow = startRow
            gridData.startColumn = startColumn

            dataSet.forEach {row ->
                rowDataList.add(rowDataBuilder.createRowData(row))
            }

            return gridData.setRowData(rowDataList)
        }
    }

    private class RowDataBuilder {

        fun createRowData(rowValues: List<String>) : RowData {
            val rowData = RowData()
            val cellDataList = ArrayList<CellData>(rowValues.size)

            // Every value is stored as a string, so "42" stays text rather than becoming a number.
            rowValues.forEach {value ->
                cellDataList.add(CellDataBuilder().createCellData(value))
            }

            return rowData.setValues(cellDataList)
        }
    }

    private class CellDataBuilder {

        fun createCellData(data : String) : CellData {
            val cellData = CellData()
            val extendedValue = ExtendedValue()

            return cellData.setUserEnteredValue(extendedValue.setStringValue(data))
        }
    }
}
