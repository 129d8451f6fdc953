package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A config that holds other top objects (dialogs, fragments) and the widgets it shows. Its "type"
 * names the kind: "activity", "dialog" or "fragment"; any other type is a plain top object.
 * Objects looked up by name are searched here first and then in the parents.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = ITopObjectCfg.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = IActivityCfg.class, name = "activity"),
    @JsonSubTypes.Type(value = IDialogCfg.class, name = "dialog"),
    @JsonSubTypes.Type(value = IFragmentCfg.class, name = "fragment")
})
public class ITopObjectCfg extends GUIObject {
    /** The name of the object this config configures, when it differs from the config's name. */
    public String obj_name;
    public List<ITopObjectCfg> objects = new ArrayList<ITopObjectCfg>();
    public List<IWidget> widgets = new ArrayList<IWidget>();
    @JsonIgnore
    public ITopObjectCfg parent;

    @JsonSetter("objects")
    public void setObjects(List<ITopObjectCfg> objects) {
        this.objects = objects == null ? new ArrayList<ITopObjectCfg>() : objects;
        for (ITopObjectCfg obj : this.objects)
            obj.parent = this;
    }
}
