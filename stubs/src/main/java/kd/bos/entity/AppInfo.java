package kd.bos.entity;

/** Host stand-in: an application of the platform (id, number, name) and the cloud it belongs to. */
public class AppInfo {

    private String id;
    private String number;
    private String name;
    private String cloudId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
}
