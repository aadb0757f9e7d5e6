/*
 * Holds a profile's datapoints keyed by id, its connections, controls, element pairs and ordered
 * sections, along with a label, welcome messages and settings. Sections added to or removed from
 * the list are linked to or unlinked from this profile. That link lets room and layout changes
 * deeper in the tree reach invalidate through Section.notifyProfile. Label, welcome-message and
 * default-room changes are announced through the inherited property-change call.
 */
package app.profile.model;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Profile extends Entity {
	/**
	 * Declared as HashMap but filled with a DatapointMap, so its values() view also accepts
	 * additions.
	 */
	private final HashMap<String, Datapoint> datapointsById;
	private final HashSet<Connection> connections;
	private final HashSet<ControlConfig> controls;
	private final HashSet<EnumPair> elements;
	private final ArrayList<Section> sections;
	private final ProfileSettings settings;
	private final Language context;
	private LocalizedString label;
	private LocalizedString welcomeMessage;
	private LocalizedString shortWelcomeMessage;
	private Room defaultRoom;

	public Profile(String id, LocalizedString label, ProfileSettings settings, LocaleProvider localeProvider) {
		super(id);
		Collections.emptySet();
		datapointsById = new DatapointMap();
		connections = new HashSet<Connection>();
		controls = new HashSet<ControlConfig>();
		elements = new HashSet<EnumPair>();
		// The hooks point a section at this profile when it is added and clear that link when it
		// is removed, then call invalidate.
		sections = new ObservableList<Section>() {
			@Override
			protected void onRemoved(Object item) {
				Section section = (Section) item;
				section.setProfile(null);
				invalidate();
			}

			@Override
			protected void onAdded(Section section) {
				section.setProfile(Profile.this);
				invalidate();
			}
		};
		SheetType sheetType = SheetType.TILES;
		WoodFinish renderMode = WoodFinish.POLISHED;
		// The id, label and settings must each be non-null; the id has already been passed to the
		// superclass before this check runs.
		if (id == null) {
			throw new IllegalArgumentException();
		}
		if (label == null) {
			throw new IllegalArgumentException();
		}
		if (settings == null) {
			throw new IllegalArgumentException();
		}
		this.settings = settings;
		// The label's key becomes the context shared by both welcome messages, which start empty
		// and resolve through the given locale provider.
		context = label.getKey();
		this.label = label;
		welcomeMessage = new LocalizedString(this.context, "", localeProvider);
		shortWelcomeMessage = new LocalizedString(this.context, "", localeProvider);
	}

	public void addDatapoint(Datapoint datapoint) {
		// A datapoint whose id is already present replaces the earlier one.
		datapointsById.put(datapoint.getId(), datapoint);
	}

	public void addConnection(Connection connection) {
		connections.add(connection);
	}

	public void addControl(ControlConfig control) {
		controls.add(control);
	}

	public void addElement(EnumPair element) {
		elements.add(element);
	}

	public void setTags(Set<String> tags) {
	}

	public void setRenderMode(WoodFinish renderMode) {
	}

	public Datapoint getDatapoint(String id) {
		return datapointsById.get(id);
	}

	public Collection<Datapoint> getDatapoints() {
		return datapointsById.values();
	}

	public HashSet<Connection> getConnections() {
		return connections;
	}

	public LocalizedString getLabel() {
		return label;
	}

	public Set<ControlConfig> getControls() {
		return controls;
	}

	public void setActiveHighlightColor(Integer color) {

	}

	public void setInactiveHighlightColor(Integer color) {

	}

	public void setUseActiveHighlightColor(boolean b) {

	}

	public void setUseInactiveHighlightColor(boolean b) {

	}

	public ProfileSettings getSettings() {
		return settings;
	}

	/**
	 * Returns the live list, so adds and removes by callers go through the section hooks set up in
	 * the constructor.
	 */
	public ArrayList<Section> getSections() {
		return sections;
	}

	public void setDefaultRoom(Room room) {
		Room oldRoom = defaultRoom;
		defaultRoom = room;
		firePropertyChange("defaultRoom", oldRoom, room);
	}

	public void setSheetType(SheetType sheetType) {
		// Rejects null with an IllegalArgumentException.
		if (sheetType == null) throw new IllegalArgumentException();
	}

	public void setShortWelcomeMessage(LocalizedString message) {
		LocalizedString oldMessage = shortWelcomeMessage;
		shortWelcomeMessage = message;
		firePropertyChange("shortWelcomeMessage", oldMessage, message);
	}

	public void setWelcomeMessage(LocalizedString message) {
		LocalizedString oldMessage = welcomeMessage;
		welcomeMessage = message;
		firePropertyChange("welcomeMessage", oldMessage, message);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("Profile");
		s.append(" (" + label + ")");
		return s.toString();
	}

	void invalidate() {
	}

	/**
	 * Map whose values() view also accepts add, storing each datapoint under its own id; adding a
	 * datapoint with id "a" twice leaves one entry and returns true, then false.
	 */
	private static final class DatapointMap extends HashMap<String, Datapoint> {
		private DatapointValues valuesView;

		Collection<Datapoint> rawValues() {
			return super.values();
		}

		@Override
		public Collection<Datapoint> values() {
			// The view is created on first use and cached; it holds no state of its own and reads
			// through to the map.
			DatapointValues vs = valuesView;
			if (vs == null) {
				vs = new DatapointValues();
				valuesView = vs;
			}
			return vs;
		}

		private final class DatapointValues extends AbstractCollection<Datapoint> {
			@Override
			public final boolean add(Datapoint d) {
				// Returns true only for a new id; an existing id is overwritten and yields false.
				boolean b = containsKey(d.getId());
				put(d.getId(), d);
				return !b;
			}

			@Override
			public final void clear() {
				DatapointMap.this.clear();
			}

			@Override
			public final boolean contains(Object o) {
				return containsValue(o);
			}

			@Override
			public final Iterator<Datapoint> iterator() {
				// Uses the map's own values view, so removal through the iterator, and the
				// inherited remove built on it, deletes map entries.
				return rawValues().iterator();
			}

			@Override
			public final int size() {
				return DatapointMap.this.size();
			}
		}
	}
}
