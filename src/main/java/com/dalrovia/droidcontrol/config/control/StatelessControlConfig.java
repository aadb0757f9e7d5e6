/*
 * Base for controls without variables: both variable getters return an empty set, so isStateful
 * and isSceneCapable are false unless a subclass overrides them. Every constructor is
 * package-level, so only classes in this package can extend it.
 */
package com.dalrovia.droidcontrol.config.control;

import calc.expr.VariableExpr;
import app.profile.model.LocalizedString;

import java.util.Collections;
import java.util.Set;

public abstract class StatelessControlConfig extends ControlConfig {

    /* package protected */ StatelessControlConfig(String id, LocalizedString label) {
        super(id, label);
    }

    @Override
    public Set<VariableExpr> getModifiableVariables() {
        return Collections.emptySet();
    }

    @Override
    public Set<VariableExpr> getVariables() {
        return Collections.emptySet();
    }

    /* package protected */ StatelessControlConfig(String id, StatelessControlConfig original) {
        super(id, original);
    }
}
