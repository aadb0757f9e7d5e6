/*
 * An action that navigates to a page by id, passing integer variables keyed by enum pairs; two
 * actions are equal when page id and variables match.
 */
package app.profile.model;

import java.util.Map;

public class PageNavigationAction extends ActionList.Action {
    private final String pageId;
    private final Map<EnumPair, Integer> variables;

    public PageNavigationAction(String pageId, Map<EnumPair, Integer> variables) {
        this.pageId = pageId;
        this.variables = variables;
    }

    public ActionList.ActionType getType() {
        return ActionList.ActionType.NAVIGATE_TO_PAGE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PageNavigationAction)) {
            return false;
        } else {
            PageNavigationAction that = (PageNavigationAction) o;
            return pageId.equals(that.pageId) && variables.equals(that.variables);
        }
    }

    @Override
    public int hashCode() {
        int hash = pageId.hashCode();
        for (EnumPair pair : variables.keySet()) {
            // Adds each value plus ten times its key's hash onto the page id's hash; because it is
            // a sum, the result does not depend on map iteration order.
            hash += variables.get(pair) + pair.hashCode() * 10;
        }
        return hash;
    }
}
