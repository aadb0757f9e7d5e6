/*
 * Gathers the datapoints that a profile's controls use, from two sources: variables in their
 * expressions and write actions in their action sequences. Both collectors add into one HashSet
 * passed in by the caller, and each static method returns that same set, so results from several
 * calls accumulate. collectAddresses combines both passes and reduces the datapoints to their
 * connections. findLabel is a separate lookup of a room's localized label by its id.
 */
package app.control.util;

import app.profile.model.ActionList;
import app.profile.model.Connection;
import app.profile.model.Datapoint;
import app.profile.model.Profile;
import app.profile.model.Room;
import app.profile.model.Section;
import calc.expr.Expr;
import com.dalrovia.droidcontrol.config.control.ControlConfig;

import java.util.HashSet;
import java.util.Set;

public class AddressCollectors {

    private static final class SequenceAddressCollector extends SequenceCollector {

        private final HashSet<Datapoint> addresses;

        @Override
        protected void addSequence(ActionList sequence) {
            for (ActionList.Action action : sequence) {
                // Only write actions name a datapoint here; other action kinds add nothing.
                if (action instanceof ActionList.WriteAction) {
                    addresses.add(((ActionList.WriteAction) action).getDatapoint());
                }
            }
        }

        private SequenceAddressCollector(HashSet<Datapoint> addresses) {
            this.addresses = addresses;
        }
    }

    public static final class ExpressionAddressCollector extends ExpressionCollector {

        private final AddressCollector addressCollector;

        @Override
        protected void visitNode(Expr node) {
            // A null expression is skipped instead of being dispatched to the address collector.
            if (node != null)
                node.accept(addressCollector);
        }

        public ExpressionAddressCollector(Profile config, Set<Datapoint> addresses) {
            addressCollector = new AddressCollector(config, addresses);
        }
    }

    // public interface

    public static HashSet<Connection> collectAddresses(Profile profile) {
        HashSet<Datapoint> datapoints = new HashSet<>();

        AddressCollectors.collectAllAddresses(profile, datapoints);
        AddressCollectors.collectSequenceAddresses(profile, datapoints);

        // Datapoints on equal connections collapse to one entry, so the result can be smaller than
        // the datapoint set.
        HashSet<Connection> addresses = new HashSet<>();
        for (Datapoint d : datapoints)
            addresses.add(d.getConnection());

        return addresses;
    }

    /**
     * Adds the addresses from one control's expressions only; its action sequences are not
     * scanned.
     */
    public static HashSet<Datapoint> collectAddressesFrom(Profile config, ControlConfig source, HashSet<Datapoint> result) {
        ExpressionAddressCollector ea = new ExpressionAddressCollector(config, result);
        ea.collect(source);
        return result;
    }

    public static HashSet<Datapoint> collectAllAddresses(Profile config, HashSet<Datapoint> result) {
        ExpressionAddressCollector ea = new ExpressionAddressCollector(config, result);
        if (config != null && config.getConnections() != null) {
            for (ControlConfig c : config.getControls()) {
                ea.collect(c);
            }
        }
        return result;
    }

    public static HashSet<Datapoint> collectSequenceAddresses(Profile config, HashSet<Datapoint> result) {
        SequenceCollector sa = new SequenceAddressCollector(result);
        for (ControlConfig c : config.getControls()) {
            sa.collect(c);
        }
        return result;
    }

    public static String findLabel(Profile profile, String roomId) {
        if (profile == null || roomId == null)
            return null;

        for (Section section : profile.getSections()) {
            for (Room room : section.getRooms()) {
                // Stops at the first room with this id: if that room has no label, the result is
                // null even when a later room shares the id.
                if (room.getId().equals(roomId)) {
                    if (room.getLabel() != null)
                        return room.getLabel().getLocalized();
                    else
                        return null;
                }
            }
        }
        return null;
    }
}
