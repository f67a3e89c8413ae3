package kd.bos.inte.api;

/**
 * Host stand-in: a language enabled in the installation: its number ("zh_CN"), name and locale
 * text.
 */
public class EnabledLang {

    private String number;
    private String name;

    public EnabledLang() {
    }

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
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
}
