package com.lanteno.datacube.internal.impl.help;

import java.util.List;

/**
 * Builds SELECT statements that restrict a key column to the slice of ids from index fromIndex up
 * to, but not including, toIndex.
 */
public class SqlQueryConstructor {

    public String constructQuery(String rTableName, List<String> cols, String pk, List dataIds, int fromIndex, int toIndex) {
        // Only table names are wrapped in double quotes as quoted identifiers; key and column
        // names are appended exactly as given.
        rTableName = "\"" + rTableName + "\"";

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(rTableName);
        sb.append(".");
        sb.append(pk);
        sb.append(", ");
        for (String col : cols) {
            sb.append(rTableName);
            sb.append(".");
            sb.append(col);
            sb.append(", ");
        }
        // Removes the ", " left after the last selected column.
        sb.delete(sb.length() - 2, sb.length());
        sb.append(" FROM ");
        sb.append(rTableName);
        sb.append(" WHERE ");
        sb.append(rTableName);
        sb.append(".");
        sb.append(pk);
        sb.append(getInClause(dataIds, fromIndex, toIndex));
        return sb.toString();
    }

    /**
     * @param rTableName result table name
     * @param entityTableName embeddable table name
     * @param columns  columns of the embeddable table that will be selected
     * @param parentFk result table column that is matched against the ids with IN clause and used for ordering
     * @param rtPrimaryKey result table column used in the join condition
     * @param etPrimaryKey embeddable table column used in the join condition
     *
     * @return SQL query for embeddable entities {@code columns} related to entities with ids from {@code dataIds} with IN clause
     */
    public String constructQueryForEmbeddableEntity(String rTableName, String entityTableName, List<String> columns,
                                                    String parentFk, String rtPrimaryKey, String etPrimaryKey,
                                                    List dataIds, int fromIndex, int toIndex) {
        rTableName = "\"" + rTableName + "\"";
        entityTableName = "\"" + entityTableName + "\"";

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        for (String col : columns) {
            sb.append(entityTableName).append(".").append(col).append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        sb.append(" FROM ").append(entityTableName).append(" LEFT OUTER JOIN ").append(rTableName).append(" ON ");
        sb.append(rTableName).append(".").append(rtPrimaryKey)
                .append(" = ")
                .append(entityTableName).append(".").append(etPrimaryKey);
        sb.append(" WHERE ").append(rTableName).append(".").append(parentFk).append(getInClause(dataIds, fromIndex, toIndex));
        // Ordering by the parent key keeps the rows of each parent entity next to each other.
        sb.append(" ORDER BY ").append(rTableName).append(".").append(parentFk);
        return sb.toString();
    }

    /**
     * @param dataIds list of ids from which inClause will be constructed
     * @param fromIndex index of the first id to include
     * @param toIndex index after the last id to include
     * @return IN clause
     */
    private String getInClause(List dataIds, int fromIndex, int toIndex) {
        StringBuilder sb = new StringBuilder(" in ( ");
        // Example: fromIndex=2, toIndex=5 appends the ids at indexes 2, 3 and 4, giving " in ( a, b, c ) ".
        // Each id is written with its string form.
        for (int i = fromIndex; i < toIndex; i++) {
            sb.append(dataIds.get(i)).append(", ");
        }
        // Drops the ", " after the last id before the closing bracket.
        sb.delete(sb.length() - 2, sb.length());
        sb.append(" ) ");
        return sb.toString();
    }
}
