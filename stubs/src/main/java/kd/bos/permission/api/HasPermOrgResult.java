package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the organisations a user has permission on: all of them, or the listed ones.
 */
public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The permitted organisations (empty when the user has all of them). */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
