/*
 * Expression visitor that records, into a set owned by the caller, the profile datapoint named by
 * each variable in the "addr" scope.
 */
package app.control.util;

import app.profile.model.Datapoint;
import app.profile.model.Profile;
import calc.expr.BaseVisitor;
import calc.expr.VariableExpr;

import java.util.Set;

public class AddressCollector extends BaseVisitor<Void, RuntimeException> {

    private final Profile config;

    private final Set<Datapoint> addresses;

    public void addAddress(Datapoint a) {
        addresses.add(a);
    }

    @Override
    public Void visitVariable(VariableExpr v) {
        // Variables in other scopes, and names the profile does not resolve to a datapoint, are
        // ignored; the set drops repeats.
        if (v.scope.equals("addr")) {
            final Datapoint address = config.getDatapoint(v.name);
            if (address != null)
                addAddress(address);
        }
        return null;
    }

    public AddressCollector(Profile config, Set<Datapoint> addresses) {
        this.config = config;
        this.addresses = addresses;
    }
}
