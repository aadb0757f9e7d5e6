/*
 * Abstract criterion base that holds a required profile variable reference as its subject, shared
 * unchanged with copies made through the copy constructor.
 */
package app.control.criterion;

import app.profile.variable.ProfileVariableReference;
import javax.annotation.Nonnull;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for criteria that refer to a profile variable as their subject.
 */
public abstract class ValueCriterion extends Criterion {

    private final ProfileVariableReference subject;

    public ValueCriterion(@Nonnull final CriterionType criterionType, final ProfileVariableReference subject) {
        super(criterionType);
        // A null subject fails at construction with IllegalArgumentException, so getSubject never
        // returns null.
        if(subject == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        this.subject = subject;
    }

    // Properties
    // -----------------------------------------------------------------------------------------------------------------

    public final ProfileVariableReference getSubject() {
        return subject;
    }

    // Clone-copy constructor
    // -----------------------------------------------------------------------------------------------------------------

    public ValueCriterion(@NotNull final ValueCriterion other) {
        // Copy path: the subject reference is shared with the original rather than duplicated, and
        // it is already non-null there.
        super(other);
        subject = other.subject;
    }
}
