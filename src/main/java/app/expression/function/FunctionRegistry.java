/*
 * Holds every built-in function in a static table keyed first by arity and then by name, filled
 * once when the class loads. Callers resolve a call with find, passing the name and the argument
 * count.
 */
package app.expression.function;

import calc.expr.Function2;

import java.util.HashMap;

public class FunctionRegistry {
    
    /**
     * The outer key is the argument count, so one name could be registered under several arities.
     */
    private static final HashMap<Integer, HashMap<String, Function2>> registry;
    
    static {
        registry = new HashMap<>();        
                
        register(new RandomFunction());
        
        register(new SinFunction());
        register(new CosFunction());
        register(new TanFunction());

        register(new AsinFunction());
        register(new AcosFunction());
        register(new AtanFunction());

        register(new PowFunction());

        register(new MinFunction());
        register(new MaxFunction());
        
        register(new AbsFunction());
        
        register(new IfFunction());

        register(new LenFunction());
        
        register(new RoundFunction());
        
        register(new UrlEncodeFunction());
    }
    
    /**
     * Returns null when no function has this arity, or none with this name has it; e.g.
     * find("pow", 1) is null because pow is registered with two arguments.
     */
    public static Function2 find(String name, int argc) {
        HashMap<String, Function2> m = registry.get(argc);
        return m == null ? null : m.get(name);
    }
    
    private static void register(Function2 f) {
        int arity = f.getArity();
        HashMap<String, Function2> m = registry.get(arity);
        if (m == null) {
            registry.put(arity, m = new HashMap<>());
        }
        // A later registration with the same name and arity replaces the earlier one.
        m.put(f.getName(), f);
    }
}
