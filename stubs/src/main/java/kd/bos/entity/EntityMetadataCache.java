// Stand-in for the platform: entity metadata, read from license-entities.txt and host-entities.txt on the classpath.
package kd.bos.entity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    /** The entity's type; an unknown entity is an error. */
    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType t = types().get(entity.toLowerCase());
        if (t == null) {
            throw new IllegalArgumentException("Unknown entity: " + entity);
        }
        return t;
    }

    /** The entity's permission control (anonymous control from the flag `anonymous` on its entity line); null when not an entity. */
    public static PermissionControlType getPermissionControlType(String entity) {
        MainEntityType t = entity == null ? null : types().get(entity.toLowerCase());
        return t == null ? null : new PermissionControlType(t.anonymousUserControl);
    }

    private static synchronized Map<String, MainEntityType> types() {
        if (types == null) {
            Map<String, MainEntityType> m = new HashMap<>();
            try {
                for (String name : new String[]{"license-entities.txt", "host-entities.txt"}) {
                    Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources(name);
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), m);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            types = m;
        }
        return types;
    }

    private static void parse(String text, Map<String, MainEntityType> m) {
        MainEntityType main = null;
        DynamicObjectType cur = null;
        for (String line : text.split("\\r?\\n")) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            if (w[0].equals("entity")) {
                main = new MainEntityType(w[1], w[2], w.length > 3 && w[3].equals("anonymous"));
                m.put(w[1].toLowerCase(), main);
                cur = main;
            } else if (w[0].equals("entry")) {
                cur = new DynamicObjectType(w[1], w[2]);
                cur.parent = main;
                main.entries.put(w[1].toLowerCase(), cur);
            } else if (w[0].equals("end")) {
                cur = main;
            } else {
                String kind = w.length > 2 ? w[2] : "plain";
                cur.props.put(w[0].toLowerCase(), new DynamicObjectType.Prop(w[0].toLowerCase(), w[1], kind, w.length > 3 ? w[3] : null));
            }
        }
    }
}
