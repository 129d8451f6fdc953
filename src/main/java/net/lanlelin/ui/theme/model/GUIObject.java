package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A config object of the theme: its name, type and class, and any other keys it has, which are
 * read as strings or as nested objects.
 */
public class GUIObject {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Interned, so it can be compared by reference. */
    public String name;
    public String type;
    @JsonProperty("class")
    public String clazz;

    @JsonIgnore
    private final Map<String, JsonNode> others = new HashMap<String, JsonNode>();
    @JsonIgnore
    private final Map<String, GUIObject> gui_objects = new HashMap<String, GUIObject>();

    @JsonSetter("name")
    public void setName(String name) {
        this.name = name == null ? null : name.intern();
    }

    @JsonAnySetter
    public void setOther(String key, JsonNode value) {
        others.put(key, value);
        gui_objects.remove(key);
    }

    public boolean hasOther(String key) {
        JsonNode node = others.get(key);
        return node != null && !node.isNull();
    }

    public String getString(String key, String dflt) {
        JsonNode node = others.get(key);
        return node == null || node.isNull() || node.isContainerNode() ? dflt : node.asText();
    }

    /**
     * The nested object under the key, read as a top object config (or the dialog, fragment or
     * activity config its "type" names); null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T extends GUIObject> T getGuiObject(String key) {
        GUIObject obj = gui_objects.get(key);
        if (obj == null) {
            JsonNode node = others.get(key);
            if (node == null || !node.isObject())
                return null;
            try {
                obj = MAPPER.treeToValue(node, ITopObjectCfg.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            gui_objects.put(key, obj);
        }
        return (T) obj;
    }
}
