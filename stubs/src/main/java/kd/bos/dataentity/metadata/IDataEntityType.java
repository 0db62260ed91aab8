// Stand-in for the host platform API: an entity or entry type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
