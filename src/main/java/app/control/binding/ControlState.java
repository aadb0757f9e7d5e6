/*
 * Holds the runtime state of one control as a fixed array of value adapters, and serves as the
 * VariableResolver those adapters use when they run their actions against the realm. refresh and
 * refreshAll run adapter actions with the updating flag raised, so saveToRealm does nothing
 * meanwhile, and then notify listeners. saveToRealm has every adapter read its value back from the
 * realm. setValue and resolve route by variable through a map built once in the constructor, and
 * restore splits a memento across the adapters in array order.
 */
package app.control.binding;

import calc.expr.Result;
import calc.expr.VariableExpr;
import calc.expr.VariableResolver;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.proto.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ControlState<C extends ControlConfig> implements VariableResolver {

    private static final Logger LOG = LoggerFactory.getLogger("ControlState");

    private final Realm realm;
    private final C controlConfig;
    private final Bindable[] valueAdapters;
    /**
     * Built once in the constructor; when two adapters share a variable, the later adapter in the
     * array wins, since put replaces the earlier entry.
     */
    private final Map<VariableExpr, Bindable> adaptersByVariable;
    private final CopyOnWriteArraySet<ControlStateListener> listeners;

    /**
     * Stays -1 until notifyListeners is first called with pushToRealm set, and afterwards holds
     * the wall-clock millis of that call.
     */
    private long lastChanged;
    /**
     * Volatile so a refresh in progress on one thread is seen by saveToRealm on another.
     */
    private volatile boolean updating;

    public ControlState (Realm realm, C controlConfig, Bindable... valueAdapters) {
        super();
        this.realm = realm;
        this.controlConfig = controlConfig;
        this.valueAdapters = valueAdapters;
        this.adaptersByVariable = new LinkedHashMap<>();
        this.listeners = new CopyOnWriteArraySet<>();
        this.lastChanged = -1L;
        Bindable[] adapters = this.valueAdapters;
        int count = this.valueAdapters.length;

        for(int index = 0; index < count; ++index) {
            Bindable adapter = adapters[index];
            Iterator variableIterator = (adapter.getVariables()).iterator();

            while(variableIterator.hasNext()) {
                VariableExpr variable = (VariableExpr)variableIterator.next();
                this.adaptersByVariable.put(variable, adapter);
            }
        }

    }

    @Override
    public Result<?> resolve(VariableExpr variable) {
        Bindable adapter = this.adaptersByVariable.get(variable);
        // Unknown variables resolve to null rather than throwing, unlike setValue.
        Result<?> result = adapter != null ? adapter.getResult(variable) : null;

        return result;
    }

    public final void addListener(ControlStateListener listener) {
        this.listeners.add(listener);
    }

    public final void notifyListeners(boolean pushToRealm) {
        ControlStateListener listener;
        if (pushToRealm) {
            this.lastChanged = System.currentTimeMillis();
        }

        // CopyOnWriteArraySet iterates a snapshot, so a listener may add or remove listeners from
        // inside onStateChanged without disturbing this loop.
        Iterator iterator = (Iterator)(this.listeners).iterator();

        while(iterator.hasNext()) {
            listener = (ControlStateListener)iterator.next();
            LOG.trace("Notifying listener: " + listener);
            listener.onStateChanged(this, pushToRealm);
        }

    }

    public final C getControlConfig() {
        return this.controlConfig;
    }

    public final long getLastChanged() {
        return this.lastChanged;
    }

    public final void removeListener(ControlStateListener listener) {
        this.listeners.remove(listener);
    }

    public final void restore(String memento) {
        Bindable[] adapters = this.valueAdapters;
        int count = this.valueAdapters.length;

        // The memento holds one ';'-separated segment per adapter, in order.
        int fromIndex = 0;
        for(int index = 0; index < count; ++index) {
            Bindable adapter = adapters[index];
            // Example: "true;3ff0000000000000" with two adapters gives "true" to the first and the
            // hex text to the second; the last segment runs to the end of the string.
            int toIndex = memento.indexOf(';', fromIndex);
            String mementoSegment;
            if (toIndex == -1) {
                mementoSegment = memento.substring(fromIndex);
            } else {
                mementoSegment = memento.substring(fromIndex, toIndex);
            }

            fromIndex = toIndex + 1;
            adapter.restoreMemento(mementoSegment);
        }

    }

    public final void refresh(VariableExpr variable) {
        this.updating = true;
        Bindable[] adapters = this.valueAdapters;
        ArrayList<Bindable> matching = new ArrayList<>();
        int count = adapters.length;

        for(int index = 0; index < count; ++index) {
            Bindable adapter = adapters[index];
            // Only adapters bound to the given variable run, and listeners hear about it only if
            // at least one did.
            if ((adapter.getVariables()).contains(variable)) {
                matching.add(adapter);
            }
        }

        boolean refreshed = false;
        Iterator<Bindable> iterator = matching.iterator();

        while(iterator.hasNext()) {
            iterator.next().execute(this.realm, (VariableResolver)this);
            refreshed = true;
        }

        this.updating = false;
        if (refreshed) {
            this.notifyListeners(false);
        }

    }

    public final void refreshAll() {
        this.updating = true;
        Bindable[] adapters = this.valueAdapters;

        int count = this.valueAdapters.length;

        for(int index = 0; index < count; ++index) {
            Bindable adapter = adapters[index];
            adapter.execute(this.realm, (VariableResolver)this);
        }

        this.updating = false;
        // Unlike refresh, listeners are notified even when the adapter array is empty.
        this.notifyListeners(false);
    }

    public final void setValue(VariableExpr variable, Object value) {
        Bindable bindable = this.adaptersByVariable.get(variable);
        if (bindable == null) {
            throw new IllegalArgumentException();
        } else {
            bindable.setVariableValue(variable, value);
        }
    }

    public final void saveToRealm() {
        // Does nothing while refresh or refreshAll is running; otherwise each adapter's release
        // re-reads its value from the realm.
        if (!this.updating) {
            Bindable[] adapters = this.valueAdapters;
            int count = this.valueAdapters.length;

            for(int index = 0; index < count; ++index) {
                Bindable adapter = adapters[index];
                adapter.release(this.realm);
            }

        }
    }

    @Override
    public String toString() {
        return "{cfg:" + this.controlConfig + "}";
    }
}
