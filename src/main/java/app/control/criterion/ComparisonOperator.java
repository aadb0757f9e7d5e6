package app.control.criterion;

/**
 * How a criterion compares a current value with its threshold; stored in rules by name.
 */
public enum ComparisonOperator {
    LESS_THAN("<"),
    LESS_OR_EQUAL("<="),
    GREATER_THAN(">"),
    GREATER_OR_EQUAL(">="),
    EQUAL_TO("=="),
    NOT_EQUAL_TO("!=");

    private final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }

    public String symbol() {
        return symbol;
    }
}
