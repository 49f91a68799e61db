/*
 * Describes one table as parallel arrays of column names and SQL types plus an optional seed
 * statement, and builds the CREATE and DROP statements that Mx_DataOpenHelper runs.
 */
package org.selmevia.mobile.thematrix;

public class Mx_DataTable {
    private String name;
    private String[] columns;
    public String getInitQuery() {
        return initQuery;
    }

    public void setInitQuery(String initQuery) {
        this.initQuery = initQuery;
    }

    private String initQuery;
    private String[] dataTypes;
    public Mx_DataTable(String name , String[] columns, String[] dataTypes){
        this.name=name;
        this.columns=columns;
        this.dataTypes=dataTypes;
    }
    public Mx_DataTable(String name , String[] columns, String[] dataTypes , String initQuery){
        this.name=name;
        this.columns=columns;
        this.dataTypes=dataTypes;
        this.initQuery=initQuery;
    }

    /**
     * columns and dataTypes are paired by index and the last comma is trimmed: name "t", columns
     * {id, name} and types {INTEGER, TEXT} give CREATE TABLE `t` (`id` INTEGER,`name` TEXT).
     */
    public String getCreateQuery(){
        String query= "CREATE TABLE `" + name + "` (";
        for(int i=0; i < columns.length; i++){
            query += "`" + columns[i] + "` " + dataTypes[i] + ",";
        }
        query=query.substring(0, query.length()-1 ) + ")";
        return query;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getColumns() {
        return columns;
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    public String[] getDataTypes() {
        return dataTypes;
    }

    public void setDataTypes(String[] dataTypes) {
        this.dataTypes = dataTypes;
    }
    public String getDropQuery(){
        // IF EXISTS lets onUpgrade run this even when the table was never created.
        return "DROP TABLE IF EXISTS `" + getName() + "`";
    }

}
