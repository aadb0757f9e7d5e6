/*
 * Callback with one method that receives a PageNavigationAction.
 */
package app.intent;

import app.profile.model.PageNavigationAction;

public interface ResultListener {
    public void onResult(PageNavigationAction action);
}
