package kd.bos.org.model;

import java.util.List;

/**
 * Host stand-in: what an organisation tree is asked for: its root (id; 0: the view's top), the
 * view's functional type (null: any view) and the organisations it may hold (null: all).
 */
public class OrgTreeParam {

    private long id;
    private String orgViewType;
    private List<Long> orgRangeList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrgViewType() {
        return orgViewType;
    }

    public void setOrgViewType(String orgViewType) {
        this.orgViewType = orgViewType;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }
}
