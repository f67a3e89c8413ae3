package kd.bos.form;

/**
 * Host stand-in: the cache of one open page, texts by key, kept between the page's requests.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Writes the changes at once (for work running outside the page's request). */
    void saveChanges();

    void putBigObject(String key, String value);

    String getBigObject(String key);
}
