package calc.expr;

import java.util.Arrays;

/**
 * Immutable result of a variable resolution or expression evaluation.
 * This includes a value and a flag whether the value is constant.
 * 
 * <p>
 * Values are usually one of the following base types in Java:
 * <ul>
 * <li>{@link Double}
 * <li>{@link Integer}
 * <li>{@link Long}
 * <li>{@link String} 
 * <li>{@code byte[]}
 * <li>{@link Boolean}
 * </ul>
 *
 */
public class Result<V> {

	/**
	 * The result value, never {@code null} and never a {@link Result}.
	 */
	public final V value; 
	public final boolean constant; 
 	

 	/**
 	 * Creates a new result value.
 	 * 
 	 * @param value A base type 
 	 * @param constant Determines whether or not the value is constant. 
 	 */
	public Result(V value, boolean constant) {
		// Null values and nested Result values are rejected, so the methods below never need a
		// null check.
		if ((value == null) || (value instanceof Result)) {
			throw new IllegalArgumentException();
		}
		this.value = value;
		this.constant = constant;
	}
 
	
 	@Override public boolean equals(Object object) {
		if (!(object instanceof Result)) {
			return false;
		}
		Result<?> result = (Result<?>) object;
		// Byte arrays compare by content, while other values use equals, so Integer 1 and Double
		// 1.0 differ. The constant flags must also match.
		if ((value instanceof byte[]) && (result.value instanceof byte[])) {
			return Arrays.equals((byte[]) value, (byte[]) result.value) && (constant == result.constant);
		} else {
			return value.equals(result.value) && (constant == result.constant);
		}
	}

	@Override public int hashCode() {
		// byte arrays are compared by content in equals, so hash them by content too
		int valueHash = (value instanceof byte[]) ? Arrays.hashCode((byte[]) value) : value.hashCode();
		// Non-constant results are XORed with 9901, so equal results still hash equally.
		return valueHash ^ (constant ? 0 : 9901);
	}

	/**
	 * @return A string value
	 */
	@Override public String toString() {
		// Byte arrays print by content, e.g. [1, 2]:true; other values print as value:flag, e.g.
		// 5.0:false.
		if (value instanceof byte[]) {
  			return Arrays.toString((byte[]) value) + ":" +  constant;
  		} else {
  			return  value + ":" +  constant;
		}
	}

}
