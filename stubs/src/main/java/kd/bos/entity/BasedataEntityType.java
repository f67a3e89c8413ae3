package kd.bos.entity;

/**
 * Host stand-in: the type of a base-data form, with the keys of its number and name fields.
 */
public class BasedataEntityType extends MainEntityType {

    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
