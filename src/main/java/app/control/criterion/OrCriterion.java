package app.control.criterion;

import app.rule.RuleContext;
import app.rule.RuleException;
import java.util.ArrayList;
import java.util.List;

/**
 * A criterion that contains a 'or' (disjunctive) list of sub-criteria.<br/><br/>The {@link
 * #matches(RuleContext)} method returns {@code true} if and only if the context fulfills one of
 * the criterion that are contained in this OR criterion.
 */
public final class OrCriterion extends Criterion {
    /**
     * The list of criteria.
     */
    private final List<Criterion> criteria;

    /**
     * The list is stored as given. copy() builds a new list of copied sub-criteria.
     */
    public OrCriterion(List<Criterion> criteria) {
        super(CriterionType.OR);
        this.criteria = criteria;
    }

    @Override
    public boolean matches(RuleContext context) throws RuleException {
        // Criteria are tried in list order and evaluation stops at the first match. A
        // RuleException from any tried criterion propagates.
        for (Criterion criterion : this.criteria) {
            if (criterion.matches(context)) return true;
        }
        // An empty list never matches.
        return false;
    }

    @Override
    public OrCriterion copy() {
        return new OrCriterion(this);
    }

    public List<Criterion> getCriteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "Or{" + criteria + '}';
    }

    private OrCriterion(OrCriterion other) {
        super(other);
        this.criteria = new ArrayList<>();
        // Each sub-criterion is copied in turn, so nested criteria are copied all the way down.
        for (Criterion criterion : other.criteria) this.criteria.add(criterion.copy());
    }
}
