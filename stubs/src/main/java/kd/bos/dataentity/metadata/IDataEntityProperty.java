// Stand-in for the host platform API: a field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The table group suffix of the physical table holding the field, or null for the main table. */
    String getTableGroup();

    /** The column name. */
    String getAlias();
}
