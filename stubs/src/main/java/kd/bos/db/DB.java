// Stand-in for the host platform API: raw SQL on one in-memory H2 database whose tables come from the entity metadata.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;

public class DB {

    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";

    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();

    private static boolean initialized;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** Stand-in plumbing: a query with bound parameters. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // The algo key is ignored, and every row is read into memory before the statement closes,
        // so the returned DataSet holds no open cursor, unlike the platform's, which reads lazily
        // and must be closed by its caller.
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] names = new String[meta.getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = meta.getColumnLabel(i + 1);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(names, rows);
            }
        } catch (SQLException e) {
            throw new KDException("SQL failed: " + e.getMessage());
        }
    }

    public static void execute(DBRoute route, String sql) {
        update(route, sql, new Object[0]);
    }

    /** Stand-in plumbing: one statement with bound parameters; returns the update count. */
    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException("SQL failed: " + e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException("SQL failed: " + e.getMessage());
        }
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        if (count > 0) {
            DataSet set = queryDataSet("ids", null, "SELECT NEXT VALUE FOR kd_id_seq FROM SYSTEM_RANGE(1, ?)",
                new Object[] {count});
            for (int i = 0; i < count; i++) {
                ids[i] = set.next().getLong(0);
            }
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return genGlobalLongIds(1)[0];
    }

    /** Host side: drops every table and creates them again, empty. */
    public static synchronized void reset() {
        try (Statement st = getConnection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new KDException("Reset failed: " + e.getMessage());
        }
        initialized = false;
        getConnection();
    }

    /** Stand-in plumbing: the connection of this thread, on a database whose tables exist. */
    public static Connection getConnection() {
        try {
            Connection connection = CONNECTION.get();
            if (connection == null) {
                connection = DriverManager.getConnection(URL);
                CONNECTION.set(connection);
            }
            synchronized (DB.class) {
                if (!initialized) {
                    initialized = true;
                    createTables(connection);
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new KDException("Database unavailable: " + e.getMessage());
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private static void createTables(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS kd_id_seq START WITH 1000000000");
            List<MainEntityType> types = EntityMetadataCache.getAllDataEntityTypes();
            for (MainEntityType type : types) {
                if (type.getAlias() != null) {
                    createTable(st, type, type.getAlias(), "fid " + columnType(type.getPrimaryKey()) + " PRIMARY KEY");
                }
                for (EntityType entry : type.getAllEntities().values()) {
                    if (entry.getAlias() != null) {
                        createTable(st, entry, entry.getAlias(),
                            "fentryid BIGINT PRIMARY KEY, fid " + columnType(type.getPrimaryKey()) + ", fseq INT DEFAULT 0");
                    }
                }
            }
            for (String file : EntityMetadataCache.listResources(".sql")) {
                for (String sql : EntityMetadataCache.readResource(file).split(";")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
            // The host knows every entity: each one is a row of the entity-type entity.
            try (PreparedStatement ps =
                connection.prepareStatement("INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES (?, ?, ?)")) {
                for (MainEntityType type : types) {
                    String caption = JSON.parseObject(EntityMetadataCache.readResource(type.getName() + ".json"))
                        .getString("caption");
                    bind(ps, new Object[] {type.getName(), type.getName(), caption == null ? type.getName() : caption});
                    ps.executeUpdate();
                }
            }
        }
    }

    /** The main table, or an entry table, and one table per table group keyed by fid. */
    private static void createTable(Statement st, EntityType type, String table, String keys) throws SQLException {
        StringBuilder main = new StringBuilder("CREATE TABLE " + table + " (" + keys);
        Map<String, StringBuilder> groups = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof EntryProp || "id".equals(property.getName())
                || type instanceof EntryType && "seq".equals(property.getName())) {
                continue;
            }
            StringBuilder target = main;
            if (property.getTableGroup() != null) {
                target = groups.computeIfAbsent(property.getTableGroup(),
                    g -> new StringBuilder("CREATE TABLE " + table + "_" + g + " (fid BIGINT PRIMARY KEY"));
            }
            target.append(", ").append(property.getAlias()).append(' ').append(columnType(property));
        }
        st.execute(main.append(')').toString());
        for (StringBuilder group : groups.values()) {
            st.execute(group.append(')').toString());
        }
    }

    private static String columnType(DynamicProperty property) {
        switch (property.getType()) {
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0 NOT NULL";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "int":
                return "INT DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            case "string":
                return "VARCHAR(255)";
            case "ref":
                return "string".equals(EntityMetadataCache.getDataEntityType(property.getRefEntity()).getPrimaryKey()
                    .getType()) ? "VARCHAR(100)" : "BIGINT DEFAULT 0";
            default:
                return "BIGINT DEFAULT 0";
        }
    }
}
