package kd.bos.entity;

/**
 * Host stand-in: one thumbnail size of a picture field, known by its tag (e.g. "small").
 */
public class ThumbnailsParameter {

    private String thumbnailsTag;

    public String getThumbnailsTag() {
        return thumbnailsTag;
    }

    public void setThumbnailsTag(String thumbnailsTag) {
        this.thumbnailsTag = thumbnailsTag;
    }
}
