// Stand-in for the host platform API: the type of an entry (a child table of rows) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name, String alias) {
        super(name, alias);
    }
}
