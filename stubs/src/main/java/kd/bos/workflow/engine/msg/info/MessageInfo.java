/*
 * Plain holder of a message's fields; the user list starts empty and its getter returns that same
 * list.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: a message of the message centre, to some users.
 */
public class MessageInfo {

    private String title;
    private String tag;
    private String content;
    private String messageType;
    private String contentUrl;
    private List<Long> userIds = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
