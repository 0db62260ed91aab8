// Stand-in for the host platform API: entity metadata, read from metadata/<entity>.json on the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new KDException("Entity name is empty.");
        }
        return CACHE.computeIfAbsent(name.trim(), EntityMetadataCache::load);
    }

    /** Stand-in plumbing: every entity that has a metadata file, in name order. */
    public static List<MainEntityType> getAllDataEntityTypes() {
        List<MainEntityType> types = new ArrayList<>();
        for (String name : listResources(".json")) {
            types.add(getDataEntityType(name.substring(0, name.length() - ".json".length())));
        }
        return types;
    }

    /** Stand-in plumbing: names of the files under metadata/ with the given suffix, in name order. */
    public static List<String> listResources(String suffix) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            for (URL dir : Collections.list(dirs)) {
                try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                    files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(suffix)).forEach(names::add);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new KDException("Cannot list the metadata files: " + e.getMessage());
        }
        return new ArrayList<>(names);
    }

    /** Stand-in plumbing: the text of metadata/<file>. */
    public static String readResource(String file) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + file)) {
            if (in == null) {
                throw new KDException("No metadata for " + file);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDException("Cannot read metadata " + file + ": " + e.getMessage());
        }
    }

    private static MainEntityType load(String name) {
        JSONObject json = JSON.parseObject(readResource(name + ".json"));
        MainEntityType type = new MainEntityType(json.getString("name"), json.getString("table"),
            json.getString("dbRoute"), json.getString("mainOrg"));
        type.addProperty(new DynamicProperty(type, "id", "fid",
            "string".equals(json.getString("pkType")) ? "string" : "long", null, null));
        addFields(type, json.getJSONArray("fields"));
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entryJson = entries.getJSONObject(i);
            EntryType entry = new EntryType(entryJson.getString("name"), entryJson.getString("table"));
            entry.addProperty(new DynamicProperty(entry, "id", "fentryid", "long", null, null));
            entry.addProperty(new DynamicProperty(entry, "seq", "fseq", "int", null, null));
            addFields(entry, entryJson.getJSONArray("fields"));
            type.addEntry(entry);
        }
        return type;
    }

    private static void addFields(EntityType type, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            type.addProperty(new DynamicProperty(type, field.getString("name"), field.getString("column"),
                field.getString("type"), field.getString("ref"), field.getString("tableGroup")));
        }
    }
}
