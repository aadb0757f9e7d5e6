/*
 * Turns a JSON profile document into a Profile object graph of connections, datapoints, controls,
 * page layouts, rooms and sections. parse reads the whole stream as UTF-8 text, parseProfileRoot
 * reads the meta block first to fix the format version, and parseProfile then builds each lookup
 * table in dependency order so later items can find earlier ones by id. The format version, the
 * default language, the set of languages seen and the lookup tables live in instance fields, and
 * each call to parse sets them again. References to unknown connections, addresses, controls,
 * pages or rooms, duplicate ids, and any JSONException raised while parsing all surface as
 * FormulaException.
 */
package app.profile.parser;

import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlIcon;
import com.dalrovia.droidcontrol.config.control.LabelConfig;
import com.dalrovia.droidcontrol.config.control.LabelLayout;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.control.RemoteKey;
import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.config.control.SceneButtonConfig;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SnapperConfig;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SqueezeBoxRemoteConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.config.control.WebcamViewerConfig;

import calc.expr.Expr;
import calc.expr.VariableExpr;
import app.control.util.LabelJson;
import app.io.plist.PathSanitizer;
import app.layout.model.BackgroundStyle;
import app.layout.model.ControlComponent;
import app.layout.model.GridLayout;
import app.layout.model.LayoutComponent;
import app.layout.model.LayoutConstraints;
import app.layout.model.PageLayout;
import app.layout.model.SqueezeLayout;
import app.profile.model.ActionList;
import app.profile.model.ByteArrayDatapoint;
import app.profile.model.CommandDatapoint;
import app.profile.model.Connection;
import app.profile.model.Datapoint;
import app.profile.model.EnumPair;
import app.profile.model.IrAddress;
import app.profile.model.JavascriptAddress;
import app.profile.model.JavascriptDriverAddress;
import app.profile.model.JavascriptDriverData;
import app.profile.model.JavascriptParameter;
import app.profile.model.KnxAddress;
import app.profile.model.KnxListAddress;
import app.profile.model.Language;
import app.profile.model.ListAddress;
import app.profile.model.LocaleProvider;
import app.profile.model.LocalizedString;
import app.profile.model.OpenExternalAppAction;
import app.profile.model.Orientation;
import app.profile.model.PageNavigationAction;
import app.profile.model.PlaybackCommand;
import app.profile.model.Profile;
import app.profile.model.ProfileSettings;
import app.profile.model.Room;
import app.profile.model.RoomIcon;
import app.profile.model.RoomLayout;
import app.profile.model.ScreenType;
import app.profile.model.Section;
import app.profile.model.SheetType;
import app.profile.model.SipEndpoint;
import app.profile.model.SonosAddress;
import app.profile.model.StringDatapoint;
import app.profile.model.UrlResource;
import app.profile.model.WoodFinish;

import knx.protocol.DatapointType;
import knx.protocol.GroupAddress;
import knx.protocol.KnxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProfileParser {

	/**
	 * Profiles are decoded as UTF-8 whatever the platform default charset is.
	 */
	private static final Charset utf8 = Charset.forName("UTF-8");
	
	/**
	 * Format version from the meta block. parseMeta sets it before anything else is read, and many
	 * parse methods branch on it.
	 */
	private int version;
	/**
	 * Language used for untranslated text. It is set at the start of parseProfile and every label
	 * parse needs it, so it must be set before any text is read.
	 */
	private Language defaultLanguage;
	/**
	 * Every language that occurs in a text parsed through parseText or parseLocalizedText.
	 * collectLanguages fills it, and it is handed to the settings at the end of parseProfile.
	 */
	private EnumSet<Language> languages;
	/**
	 * This map and the following four are lookup tables keyed by id, each filled by its load or
	 * parse method in parseProfile. Later stages resolve references through the find methods, so
	 * each table must be complete before the stage that reads it.
	 */
	private HashMap<String, Connection> connections;
	private HashMap<String, Datapoint> addresses;
	private HashMap<String, ControlConfig> controls;
	private HashMap<String, PageLayout> pages;
	private HashMap<String, Room> rooms;
	/**
	 * Passed on to label parsing and to the Profile; the parser only forwards it.
	 */
	private final LocaleProvider resources;
	
	public ProfileParser(LocaleProvider resources) {
		this.resources = resources;
	}
	
	/**
	 * Dispatches on the control's type string to the matching parse method. The strings must match
	 * exactly, including the spaces in names such as "slider switch", and any other value throws.
	 */
	private ControlConfig parseControlByType(JSONObject ctrl) throws FormulaException {
		String type = ctrl.getString("type");
		switch (type) {
		case "label": return parseLabel(ctrl);
		case "button": return parseButton(ctrl);
		case "switch": return parseSwitch(ctrl);
		case "slider switch": return parseSliderSwitch(ctrl);
		case "slider": return parseSlider(ctrl);
		case "snapper": return parseSnapper(ctrl);
		case "snapper switch": return parseSnapperSwitch(ctrl);
		case "blinds": return parseBlinds(ctrl);
		case "rgb": return parseRgb(ctrl);
		case "webcam": return parseWebcamViewer(ctrl);
		case "value display": return parseValueDisplay(ctrl);
		case "scene button": return parseSceneButton(ctrl);
		case "squeeze box": return parseSqueezeBoxRemote(ctrl);
		case "sip": return parseSip(ctrl);
		case "media button": return parseMediaButton(ctrl);
		default: throw new FormulaException("Invalid control type: " +type);
		}
	}
	/**
	 * Only the snapper and snapper-switch parsers use this. For format 1 the key is not read at
	 * all, so older files need not contain it.
	 */
	private int readSendInterval(JSONObject ctrl, String key) {
		// format version 1 always uses a fixed interval of 200
		if (version == 1)
			return 200;
		else
			return ctrl.getInt(key);
	}
	/**
	 * Builds the control table from the controls array and rejects repeated ids. Scene-button
	 * targets are checked only after the whole array is stored, so a scene button may name a
	 * control that appears later in the array. Controls reference addresses through their
	 * expressions and write actions, so loadAddresses must already have run.
	 */
	private void loadControls(JSONArray jcontrols) throws FormulaException {
		controls = new HashMap<>();
		final int n = jcontrols.length();
		for (int i=0; i<n; ++i) {
			JSONObject jctrl = jcontrols.getJSONObject(i);
			ControlConfig ctrl = parseControl(jctrl);
			if (controls.put(ctrl.getId(), ctrl) != null) {
				throw new FormulaException("Duplicate control id " + ctrl.getId());
			}
		}
		validateSceneButtons(controls);
	}

	/**
	 * Both snapper sequences are parsed without variables, while the switch sequence may use
	 * SnapperSwitchConfig.VARIABLES. The switch expression itself gets no variables, only address
	 * ids.
	 */
	private SnapperSwitchConfig parseSnapperSwitch(JSONObject jcontrol) throws FormulaException {
		String id = jcontrol.getString("id");
		LocalizedString label = parseText(jcontrol, "label");
		Set<VariableExpr> variables = SnapperSwitchConfig.VARIABLES;
		ControlIcon symbols = parseEnum(ControlIcon.class, jcontrol.getString("symbols"));
		ActionList sliderUpSequence = parseActionsNoVariables(jcontrol.getJSONArray("snapperPositiveSequence"));
		ActionList sliderDownSequence = parseActionsNoVariables(jcontrol.getJSONArray("snapperNegativeSequence"));
		int sendInterval = readSendInterval(jcontrol, "snapperSendInterval");
		ActionList switchSequence = parseSwitchActions(jcontrol.getJSONArray("switchSequence"), variables);
		Expr switchExpression = parseExpression(jcontrol.getString("switchExpression"));
		return new SnapperSwitchConfig(id, label, symbols, sliderUpSequence, sliderDownSequence, sendInterval, switchSequence, switchExpression);
	}
	/**
	 * Format 1 stored older data-type names, which mapDataType translates. For other versions the
	 * string goes straight to parseEnum and must be a DatapointType constant name.
	 */
	private DatapointType parseDataType(String dataTypeName) throws FormulaException {
		if (version == 1)
			return mapDataType(dataTypeName);
		else
			return parseEnum(DatapointType.class, dataTypeName);
	}
	// data type names used by format version 1
	private DatapointType mapDataType(String dataTypeName) throws FormulaException {
		// Only these seven names are accepted. Anything else throws, including "FLOAT_16", since
		// format 1 spells it "KNX_FLOAT_16".
		switch (dataTypeName) {
		case "BOOLEAN": return DatapointType.BOOLEAN;
		case "KNX_CONTROLLED_3": return DatapointType.CONTROLLED_3;
		case "UNSIGNED_8": return DatapointType.UNSIGNED_8;
		case "SIGNED_8": return DatapointType.SIGNED_8;
		case "SIGNED_16": return DatapointType.SIGNED_16;
		case "UNSIGNED_16": return DatapointType.UNSIGNED_16;
		case "KNX_FLOAT_16": return DatapointType.FLOAT_16;
		default: throw new FormulaException("Unexpected data type: " + dataTypeName);
		}
	}
	/**
	 * Requires at least one entry in "addresses". The JSONException thrown for an empty array
	 * reaches the caller of parse as a FormulaException through parseProfileString.
	 */
	private SonosAddress parseSonosConnection(JSONObject conn, String connId, String connName) throws JSONException {
		ArrayList<SonosAddress.SonosEntry> addrs = new ArrayList<>();
		JSONArray jaddrs = conn.getJSONArray("addresses");
		if (jaddrs.length() == 0) throw new JSONException("SonosConnection must have at least one address!");
		for (int i=0; i<jaddrs.length(); ++i) {
			SonosAddress.SonosEntry sonosAddr = parseSonosAddress(jaddrs.getJSONObject(i));
			addrs.add(sonosAddr);
		}
		return new SonosAddress(connId, connName, addrs);
	}
	/**
	 * All three fields are optional: a missing address or serial number becomes an empty string
	 * and a missing port becomes 0.
	 */
	private SonosAddress.SonosEntry parseSonosAddress(JSONObject addr) {
		String address = addr.optString("address");
		int port = addr.optInt("port");
		String serialNumber = addr.optString("serialNumber");
		return new SonosAddress.SonosEntry(address, port, serialNumber);
	}
	/**
	 * A null array, meaning the key was absent, gives an empty list. Each expression is compiled
	 * with an empty address set, so it can refer only to ValueDisplayConfig.VARIABLES and not to
	 * any datapoint.
	 */
	private List<ValueDisplayConfig.DisplayText> parseDisplayTexts(JSONArray jarr) throws FormulaException {
		List<ValueDisplayConfig.DisplayText> list = new ArrayList<>();
		if (jarr == null)
			return list;
		final int n = jarr.length();
		for (int i=0; i<n; ++i) {
			JSONObject json = jarr.getJSONObject(i);
			Expr expression = compileExpression(json.getString("expression"), Collections.emptySet(), ValueDisplayConfig.VARIABLES);
			LocalizedString display = parseText(json, "label");
			list.add(new ValueDisplayConfig.DisplayText(expression, display));
		}
		return list;
	}

	/**
	 * Host, port, user name and password are all required keys; a missing one makes getString or
	 * getInt throw.
	 */
	private SqueezeBoxRemoteConfig parseSqueezeBoxRemote(JSONObject config) throws FormulaException {
		String id = config.getString("id");
		LocalizedString label = parseText(config, "label");
		String host = config.getString("host");
		int port = config.getInt("port");
		String userName = config.getString("userName");
		String password = config.getString("password");
		return new SqueezeBoxRemoteConfig(id, label, host, port, userName, password);
	}

	/**
	 * Maps a string to an enum constant by exact, case-sensitive name. The
	 * IllegalArgumentException from Enum.valueOf is rewrapped as a FormulaException that names the
	 * enum and the bad value.
	 */
	private <T extends Enum<T>> T parseEnum(Class<T> enumType, String value) throws FormulaException  {
		try {
			return Enum.valueOf(enumType, value);
		} catch (IllegalArgumentException e) {
			throw new FormulaException("No such enum constant in " + enumType.getSimpleName() + ": " + value, e);
		}
	}
	/**
	 * Each squeeze parameter has a default used when its key is absent: both scaling factors 1,
	 * aspect ratio bounds 0 and Float.MAX_VALUE, and both size caps Integer.MAX_VALUE. The wrapped
	 * component is parsed recursively first. The layout is then created with its margins, and the
	 * three groups of parameters are applied to it.
	 */
	private SqueezeLayout parseSqueezeComponent(JSONObject squeeze) throws FormulaException {
		JSONObject params = squeeze.getJSONObject("params");
		float resize = readFloat(params, "widthScalingFactor", 1);
		float similar = readFloat(params, "heightScalingFactor", 1);
		float minRatio = readFloat(params, "minAspectRatio", 0);
		float maxRatio = readFloat(params, "maxAspectRatio", Float.MAX_VALUE);
		int maxWidth = params.optInt("maxWidth", Integer.MAX_VALUE);
		int maxHeight = params.optInt("maxHeight", Integer.MAX_VALUE);
		LayoutComponent component = parseComponent(squeeze.getJSONObject("component"));
		SqueezeLayout.SqueezeConstraints constraints = new SqueezeLayout.SqueezeConstraints();
		applyMargins(squeeze.optJSONObject("margins"), constraints);
		SqueezeLayout layout = new SqueezeLayout(component, constraints);
		layout.resize(resize, similar);
		layout.stretch(minRatio, maxRatio);
		layout.position(maxWidth, maxHeight);
		return layout;
	}
	/**
	 * Builds an ActionList in array order. Action types other than the four handled here are
	 * skipped without error, and an openExternalApp action naming an unknown app yields null and
	 * is dropped. The variables set only reaches write actions, where it widens what their
	 * expressions may reference.
	 */
	private ActionList parseActions(JSONArray jactions, Set<VariableExpr> variables) throws FormulaException {
		ActionList result = new ActionList();
		if (jactions == null)
			return result;
		final int n = jactions.length();
		for (int i=0; i<n; ++i) {
			JSONObject jact = jactions.getJSONObject(i);
			String actionType = jact.getString("action");
			switch (actionType) {
			case "write":
				ActionList.WriteAction action = parseWriteAction(jact, variables);
				result.add(action);
				break;
			case "pause":
				ActionList.PauseAction pause = parsePauseAction(jact);
				result.add(pause);
				break;
			case "navigateToPage":
				PageNavigationAction nav = parseNavigateAction(jact);
				result.add(nav);
				break;
			case "openExternalApp":
				OpenExternalAppAction open = parseOpenAppAction(jact);
				if (open != null)
					result.add(open);
				break;
			}
		}
		return result;
	}
	/**
	 * Returns a mutable, possibly empty set even when the array is absent; repeated strings
	 * collapse into one entry.
	 */
	private Set<String> parseStringSet(JSONArray setJson) {
		HashSet<String> result = new HashSet<>();
		if (setJson != null) {
			final int n = setJson.length();
			for (int i=0; i<n; ++i) {
				result.add(setJson.getString(i));
			}
		}
		return result;
	}

	/**
	 * Compiles a formula that may refer to datapoints by id through the "addr" scope but to no
	 * control variables. It reads the address table, so it only works after loadAddresses.
	 */
	private Expr parseExpression(String formula) throws FormulaException {
		return compileExpression(formula, addresses.keySet(), Collections.emptySet());
	}
	/**
	 * The switch expression is compiled without variables, while the switch sequence may use
	 * SwitchConfig.VARIABLES. A highlight color is set to null when its key is absent, which keeps
	 * "not set" apart from an explicit color value of 0.
	 */
	private SwitchConfig parseSwitch(JSONObject config) throws FormulaException {
		String id = config.getString("id");
		LocalizedString label = parseText(config, "label");
		Set<VariableExpr> variables = SwitchConfig.VARIABLES;
		ActionList switchSequence = parseSwitchActions(config.getJSONArray("switchSequence"), variables);
		Expr switchExpression = parseExpression(config.getString("switchExpression"));
		SwitchConfig swit = new SwitchConfig(id, label, switchSequence, switchExpression);
		swit.setUseActiveHighlightColor(config.optBoolean("useActiveHighlightColor"));
		swit.setActiveHighlightColor(config.has("activeHighlightColor") ? config.getInt("activeHighlightColor") : null);
		swit.setUseInactiveHighlightColor(config.optBoolean("useInactiveHighlightColor"));
		swit.setInactiveHighlightColor(config.has("inactiveHighlightColor") ? config.getInt("inactiveHighlightColor") : null);
		return swit;
	}
	/**
	 * Like parseExpression, but the given control variables are also accepted.
	 */
	private Expr parseExpressionWithVariables(String formula, Set<VariableExpr> variables) throws FormulaException {
		return compileExpression(formula, addresses.keySet(), variables);
	}
	/**
	 * Delegates directly to parseActions, as parseSliderActions does.
	 */
	private ActionList parseSwitchActions(JSONArray jactions, Set<VariableExpr> variables) throws FormulaException {
		return parseActions(jactions, variables);
	}
	
	/**
	 * Rejects a null or empty formula, then parses it with a resolver that decides which names are
	 * legal. VariableExpr.parse splits each name into scope and name. The name is accepted when
	 * its scope is "addr" and it is a known address id, or when the whole parsed expression is one
	 * of the allowed variables; otherwise the resolver returns null.
	 */
	private Expr compileExpression(String formula, Set<String> addrs, Set<VariableExpr> vars) throws FormulaException {
		if (formula == null || formula.length() == 0)
			throw new FormulaException("missing expression");
		VariableResolver resolver = name -> {
			VariableExpr expr = VariableExpr.parse(name);
			if (expr.scope.equals("addr") && addrs.contains(expr.name))
				return expr;
			if (vars.contains(expr))
				return expr;
			return null;
		};
		TokenParser parser = new TokenParser(resolver);
		return parser.parse(formula);
	}
	/**
	 * Files before format 3 have no such flag and always get false. From version 3 on the key is
	 * required, because getBoolean throws when it is absent.
	 */
	private boolean useSingleLabel(JSONObject config) {
		return version >= 3 && config.getBoolean("useSingleLabel");
	}
	/**
	 * Grid name, spacings and background style are optional, defaulting to an empty name, zero
	 * spacing and BackgroundStyle.NONE; rows and columns are required. Each entry in "components"
	 * holds a nested component parsed recursively, a required extent and optional margins.
	 */
	private GridLayout parseGrid(JSONObject grid) throws FormulaException {
		JSONObject params = grid.getJSONObject("params");
		String name = params.optString("name");
		int rows = params.getInt("rows");
		int columns = params.getInt("columns");
		int vgap = params.optInt("rowSpacing");
		int hgap = params.optInt("colSpacing");
		BackgroundStyle bgstyle = parseEnum(BackgroundStyle.class, grid.optString("backgroundStyle", BackgroundStyle.NONE.name()));
		GridLayout layout = new GridLayout(name, rows, columns);
		layout.setSpacing(vgap, hgap);
		layout.setBackgroundStyle(bgstyle);
		JSONArray components = grid.getJSONArray("components");
		int n = components.length();
		for (int i=0; i<n; ++i) {
			JSONObject component = components.getJSONObject(i);
			JSONObject comp = component.getJSONObject("component");
			LayoutComponent component2 = parseComponent(comp);
			JSONObject cnst = component.getJSONObject("extent");
			GridLayout.GridConstraints constraints = parseGridExtent(cnst);
			applyMargins(component.optJSONObject("margins"), constraints);
			layout.add(component2, constraints);
		}
		return layout;
	}
	/**
	 * valueExpression may refer only to datapoints. displayTexts is optional, and its expressions
	 * see only the ValueDisplayConfig variables.
	 */
	private ValueDisplayConfig parseValueDisplay(JSONObject config) throws FormulaException {
		String id = config.getString("id");
		LocalizedString label = parseText(config, "label");
		boolean labelVisible = config.getBoolean("visibleLabel");
		Expr valueExpression = parseExpression(config.getString("valueExpression"));
		LocalizedString valueDescription = parseLocalizedText(config, "valueDescription");
		LocalizedString unit = parseLocalizedText(config, "unitString");
		int precision = config.getInt("precision");
		List<ValueDisplayConfig.DisplayText> displayStrings = parseDisplayTexts(config.optJSONArray("displayTexts"));
		return new ValueDisplayConfig(id, label, labelVisible, valueExpression, valueDescription, unit, precision, displayStrings);
	}

	/**
	 * Row and column are required and a missing span defaults to 1, so {"row":2,"col":0} becomes
	 * constraints 2, 0, 1, 1, a single cell.
	 */
	private GridLayout.GridConstraints parseGridExtent(JSONObject cnst) {
		int row = cnst.getInt("row");
		int col = cnst.getInt("col");
		int rowCount = cnst.optInt("rowSpan", 1);
		int colCount = cnst.optInt("colSpan", 1);
		return new GridLayout.GridConstraints(row, col, rowCount, colCount);
	}
	/**
	 * The URL is kept as a plain string here. HTTP connections, by contrast, build a java.net.URL
	 * and so reject malformed input at parse time.
	 */
	private WebcamViewerConfig parseWebcamViewer(JSONObject config) {
		String id = config.getString("id");
		String srcUrl = config.getString("url");
		int refreshInterval = config.getInt("refreshInterval");
		boolean motionJpeg = config.getBoolean("motionJpeg");
		return new WebcamViewerConfig(id, srcUrl, refreshInterval, motionJpeg);
	}
	/**
	 * A syntactically invalid URL is reported as a FormulaException wrapping the
	 * MalformedURLException.
	 */
	private UrlResource parseHttpConnection(JSONObject jconnection, String id, String name) throws FormulaException {
		try {
			URL url = new URL(jconnection.getString("url"));
			return new UrlResource(id, name, url);
		} catch (MalformedURLException e) {
			throw new FormulaException(e);
		}
	}
	/**
	 * The target datapoint must already be in the address table. The expression may use both
	 * datapoint ids and the supplied variables.
	 */
	private ActionList.WriteAction parseWriteAction(JSONObject jact, Set<VariableExpr> variables) throws FormulaException {
		String addrId = jact.getString("addressId");
		Datapoint addr = findAddress(addrId);
		String eqn = jact.getString("expression");
		Expr expr = parseExpressionWithVariables(eqn, variables);
		return new ActionList.WriteAction(addr, expr);
	}
	/**
	 * A missing or unknown device type leaves IRTRANS: org.json's optString returns an empty
	 * string for an absent key, and the resulting parse failure is swallowed. The local version
	 * variable is the device's own version, defaulting to 1, and it hides the profile format
	 * version field inside this method.
	 */
	private IrAddress parseIrConnection(JSONObject config, String id, String name) {
		String address = config.getString("address");
		int port = config.getInt("port");
		IrAddress.IrDeviceType type = IrAddress.IrDeviceType.IRTRANS;
		try {
			String typeValue = config.optString("type");
			if (typeValue != null)
				type = parseEnum(IrAddress.IrDeviceType.class, typeValue);
		} catch (FormulaException ignore) {}
		int version = config.optInt("version", 1);
		return new IrAddress(id, name, address, port, type, version);
	}
	/**
	 * Adds each language that has an entry in the text; the EnumSet holds each language once
	 * however often it occurs.
	 */
	private void collectLanguages(LocalizedString label) {
		for (Map.Entry<Language, String> e : label) {
			Language lang = e.getKey();
			languages.add(lang);
		}
	}
	/**
	 * Display name and description go through LabelJson.loadLabel rather than parseText, so their
	 * languages are not added to the collected language set.
	 */
	private JavascriptParameter parseParameter(JSONObject param) {
		String key = param.getString("key");
		String value = param.optString("value");
		boolean mandatory = param.getBoolean("mandatory");
		LocalizedString displayname = LabelJson.loadLabel(param, "displayname", defaultLanguage);
		LocalizedString description = LabelJson.loadLabel(param, "description", defaultLanguage);
		return new JavascriptParameter(key, value, mandatory, displayname, description);
	}

	/**
	 * Checks every scene button against the complete control table, so the order of targets within
	 * the controls array does not matter.
	 */
	private void validateSceneButtons(HashMap<String, ControlConfig> controls) throws FormulaException {
		Collection<ControlConfig> values = controls.values();
		for (ControlConfig ctrl : values) {
			if (ctrl instanceof SceneButtonConfig) {
				SceneButtonConfig scene = (SceneButtonConfig) ctrl;
				validateSceneTargets(controls, scene);
			}
		}
	}
	/**
	 * Before format 8 each configuration value is a plain string, wrapped as a non-mandatory
	 * parameter with no labels; from version 8 on each value is an object read by parseParameter.
	 * driverData is optional. When present it is a JSON document held as a string, which is parsed
	 * here a second time.
	 */
	private JavascriptDriverAddress parseJsConnection(JSONObject jconnection, String id, String name) {
		String jsCode = jconnection.optString("jsCode");
		HashMap<String, JavascriptParameter> configuration = new HashMap<>();
		JSONObject jConfig = jconnection.optJSONObject("configuration");
		if (jConfig != null) {
			for (Iterator<String> it = jConfig.keys(); it.hasNext();) {
				String key = it.next();
				if (version < 8) { // old style plain value
					configuration.put(key, new JavascriptParameter(key, jConfig.getString(key), false, null, null));
				} else { // new style param
					JSONObject param = jConfig.getJSONObject(key);
					configuration.put(key, parseParameter(param));
				}
			}
		}
		String dataString = jconnection.optString("driverData", null);
		JavascriptDriverData driverData = dataString==null? null : new JavascriptDriverData(new JSONObject(dataString), defaultLanguage);
		return new JavascriptDriverAddress(id, name, jsCode, configuration, driverData);
	}

	/**
	 * Each target id must name an existing control whose isSceneCapable returns true. The first
	 * failure aborts loading, with the button's label and the target id in the message.
	 */
	private void validateSceneTargets(HashMap<String, ControlConfig> controls, SceneButtonConfig scene) throws FormulaException {
		for (String targetId : scene.getTargetControlIds()) {
			ControlConfig target = controls.get(targetId);
			if (target == null)
				throw new FormulaException("Scene Button " + scene.getLabel() + ": no such target: " + targetId);
			if (!target.isSceneCapable())
				throw new FormulaException("Scene Button " + scene.getLabel() + ": target " + targetId + " is not scene capable");
		}
	}


	/**
	 * Before format 5 the connection object itself carries one address and port, giving a
	 * single-entry list. From version 5 on, an "addresses" array with at least one entry is
	 * required.
	 */
	private KnxListAddress parseKnxConnection(JSONObject config, String id, String name) throws JSONException {
		ArrayList<ListAddress.ListEntry> addresses = new ArrayList<>();
		if (version < 5) {
			addresses.add(parseKnxAddressEntry(config));
		} else {
			JSONArray entries = config.getJSONArray("addresses");
			if (entries.length() == 0) throw new JSONException("KnxConnection must have at least one address!");
			for (int i=0; i<entries.length(); ++i) {
				addresses.add(parseKnxAddressEntry(entries.getJSONObject(i)));
			}
		}
		return new KnxListAddress(id, name, addresses);
	}
	/**
	 * An absent key yields null so the caller can tell which of the read and write addresses
	 * exist. A present but malformed group address becomes a FormulaException.
	 */
	private GroupAddress parseOptionalGroupAddress(JSONObject addrObj, String key) throws FormulaException {
		String address = addrObj.optString(key, null);
		if (address == null)
			return null;
		try {
			return GroupAddress.parse(address);
		} catch (KnxException e) {
			throw new FormulaException(e);
		}
	}
	/**
	 * The optional style is attached to the label object before the LabelConfig is built.
	 */
	private LabelConfig parseLabel(JSONObject config) throws FormulaException {
		String id = config.getString("id");
		LocalizedString label = parseText(config, "label");
		LabelLayout style = parseLabelStyle(config);
		if (style != null)
			label.setConfig(style);
		return new LabelConfig(id, label);
	}

	/**
	 * When a style object is present, all five of its keys are required, and the three enum fields
	 * must match constant names exactly.
	 */
	private LabelLayout parseLabelStyle(JSONObject config) throws FormulaException {
		JSONObject style = config.optJSONObject("style");
		if (style == null)
			return null;
		LabelLayout.FontSize size = parseEnum(LabelLayout.FontSize.class, style.getString("size"));
		LabelLayout.HorizontalAlignment halign = parseEnum(LabelLayout.HorizontalAlignment.class, style.getString("horizontalAlignment"));
		LabelLayout.VerticalAlignment valign = parseEnum(LabelLayout.VerticalAlignment.class, style.getString("verticalAlignment"));
		boolean bold = style.getBoolean("bold");
		boolean italic = style.getBoolean("italic");
		return new LabelLayout(halign, valign, size, bold, italic);
	}
	/**
	 * Dispatches on the type key and treats an absent key as a page. A present but empty type also
	 * goes to parsePage, which then throws because the key exists: {"type":""} fails with "page
	 * expected: ".
	 */
	private LayoutComponent parseComponent(JSONObject component) throws FormulaException {
		String type = component.optString("type");
		if (type.isEmpty()) {
			return parsePage(component);
		} else if (type.equals("grid")){
			return parseGrid(component);
		} else if (type.equals("squeeze")){
			return parseSqueezeComponent(component);
		} else if (type.equals("control")) {
			return parseComponentControl(component);
		} else {
			throw new FormulaException("Unexpected component type: " + type);
		}
	}
	/**
	 * Both enum names are required. The pair serves as a set element in parseLayouts and as a map
	 * key in parsePageNumbers.
	 */
	private EnumPair parseLayout(JSONObject jdevice) throws FormulaException {
		ScreenType screenType = parseEnum(ScreenType.class, jdevice.getString("displaySize"));
		Orientation orientation = parseEnum(Orientation.class, jdevice.getString("orientation"));
		return new EnumPair(screenType, orientation);
	}
	/**
	 * An absent layoutConfigurations array yields an empty set.
	 */
	private HashSet<EnumPair> parseLayouts(JSONArray jlayouts) throws FormulaException {
		HashSet<EnumPair> result = new HashSet<>();
		if (jlayouts == null)
			return result;
		for (int i=0; i<jlayouts.length(); ++i) {
			result.add(parseLayout(jlayouts.getJSONObject(i)));
		}
		return result;
	}
	/**
	 * Absent margins leave the constraints untouched. Within a margins object any missing side is
	 * 0, so {"left":4} sets margins 4, 0, 0, 0.
	 */
	private void applyMargins(JSONObject margins, LayoutConstraints constraints) {
		if (margins == null)
			return;
		int left = margins.optInt("left");
		int top = margins.optInt("top");
		int right = margins.optInt("right");
		int bottom = margins.optInt("bottom");
		constraints.setMargins(left, top, right, bottom);
	}
	/**
	 * The note is read here for the constructor; parseControl later sets the same "note" key on
	 * every control as well.
	 */
	private MediaButtonConfig parseMediaButton(JSONObject control) throws FormulaException  {
		String id = control.getString("id");
		LocalizedString label = parseText(control, "label");
		String note = control.optString("note");
		RemoteKey remoteKey = parseEnum(RemoteKey.class, control.getString("buttonType"));
		ActionList buttonSequence = parseActionsNoVariables(control.getJSONArray("buttonSequence"));
		return new MediaButtonConfig(id, label, note, remoteKey, buttonSequence);
	}
	/**
	 * Must run before anything else, since it sets the version field that every format-dependent
	 * branch reads. Versions above 9 are rejected with the UNSUPPORTED_VERSION code, and no lower
	 * bound is checked. lastModified and revision are optional and default to 0.
	 */
	private ProfileSettings parseMeta(JSONObject meta) throws FormulaException {
		this.version = meta.getInt("version");
		if (version > 9)
			throw new FormulaException(FormulaException.ErrorCode.UNSUPPORTED_VERSION, "Version <= 9 expected");
		ProfileSettings settings = new ProfileSettings();
		settings.setDelay(meta.optLong("lastModified", 0));
		settings.setInterval(meta.optInt("revision", 0));
		return settings;
	}
	/**
	 * Copies each parsed datapoint into the profile in the HashMap's iteration order, not file
	 * order; addConnections and addControls do the same for their tables.
	 */
	private void addAddresses(Profile profile, Collection<Datapoint> addresses) {
		for (Datapoint addr : addresses) {
			profile.addDatapoint(addr);
		}
	}
	/**
	 * The action's id string is passed on together with a page number for each screen layout.
	 */
	private PageNavigationAction parseNavigateAction(JSONObject action) throws FormulaException {
		String actionType = action.getString("id");
		Map<EnumPair, Integer> pageNumbers = parsePageNumbers(action);
		return new PageNavigationAction(actionType, pageNumbers);
	}

	private void addConnections(Profile profile, Collection<Connection> connections) {
		for(Connection conn : connections) {
			profile.addConnection(conn);
		}
	}
	/**
	 * An app name that is not an ExternalApp constant returns null instead of failing, so
	 * parseActions silently skips the action; a missing "app" key still throws.
	 */
	private OpenExternalAppAction parseOpenAppAction(JSONObject action) {
		try {
			OpenExternalAppAction.ExternalApp app = parseEnum(OpenExternalAppAction.ExternalApp.class, action.getString("app"));
			Map<String, String> parameters = parseParameters(action);
			return new OpenExternalAppAction(app, parameters);
		} catch (FormulaException noSuchApp) {
			return null;
		}
	}
	private void addControls(Profile profile, Collection<ControlConfig> controls) {
		for(ControlConfig ctrl : controls) {
			profile.addControl(ctrl);
		}
	}
	/**
	 * Parses through LabelJson.parseLabel, whereas parseText uses parseLabelGroup; both record the
	 * text's languages.
	 */
	private LocalizedString parseLocalizedText(JSONObject config, String key) throws FormulaException {
		LocalizedString label = LabelJson.parseLabel(config, key, defaultLanguage, resources);
		collectLanguages(label);
		return label;
	}

	private void addLayouts(Profile profile, HashSet<EnumPair> layouts) {
		for (EnumPair screen : layouts) {
			profile.addElement(screen);
		}
	}
	/**
	 * A page must have no type key at all. A missing or empty name falls back to "Seite" when the
	 * default language is German and to "Page" otherwise. The inner component is parsed
	 * recursively and may itself be a page, grid, squeeze layout or control.
	 */
	private PageLayout parsePage(JSONObject jpage) throws FormulaException {
		String id = jpage.getString("id");
		if (jpage.has("type"))
			throw new FormulaException("page expected: " + jpage.get("type"));
		String name = jpage.optString("name");
		if (name == null || name.isEmpty())
			name = defaultLanguage==Language.GERMAN? "Seite" : "Page";
		LayoutComponent component = parseComponent(jpage.getJSONObject("component"));
		PageLayout.PageConstraints constraints = new PageLayout.PageConstraints();
		applyMargins(jpage.optJSONObject("margins"), constraints);
		return new PageLayout(id, name, component, constraints);
	}
	/**
	 * Copies the whole reader into the writer in 512-character chunks until read returns -1. Both
	 * are closed in the finally block even when reading fails, which also closes the InputStream
	 * handed to parse.
	 */
	private static void copyStream(Reader reader, Writer writer) throws IOException {
		try {
			int n;
			char[] buffer = new char[512];
			while ((n = reader.read(buffer)) >= 0)
				writer.write(buffer, 0, n);
		} finally {
			reader.close();
			writer.close();
		}
	}

	/**
	 * pageNumberMap is required. Each entry pairs a layout with a page number, and a later entry
	 * with an equal layout replaces an earlier one in the map.
	 */
	private Map<EnumPair, Integer> parsePageNumbers(JSONObject action) throws FormulaException {
		HashMap<EnumPair, Integer> pageNumbers = new HashMap<>();
		JSONArray mapping = action.getJSONArray("pageNumberMap");
		for (int i=0; i<mapping.length(); ++i) {
			JSONObject numbers = mapping.getJSONObject(i);
			JSONObject layout = numbers.getJSONObject("layout");
			EnumPair key = parseLayout(layout);
			int page = numbers.getInt("page");
			pageNumbers.put(key, page);
		}
		return pageNumbers;
	}
	/**
	 * Resolves an address id against the table built by loadAddresses and throws for unknown ids
	 * instead of returning null.
	 */
	private Datapoint findAddress(String addrId) throws FormulaException {
		Datapoint addr = addresses.get(addrId);
		if (addr == null)
			throw new FormulaException("No such address: " + addrId);
		return addr;
	}
	/**
	 * Page ids must be unique across the array. Pages refer to controls, so loadControls must have
	 * run.
	 */
	private HashMap<String, PageLayout> parsePages(JSONArray jpages) throws FormulaException {
		HashMap<String, PageLayout> pages = new HashMap<>();
		final int n = jpages.length();
		for (int i=0; i<n; ++i) {
			JSONObject jpage = jpages.getJSONObject(i);
			PageLayout page = parsePage(jpage);
			if (pages.put(page.getId(), page) != null) {
				throw new FormulaException("Duplicate page id " + page.getId());
			}
		}
		return pages;
	}
	/**
	 * Names must be non-empty and unique among addresses parsed so far. The check is a linear scan
	 * over the table, so it only sees entries that loadAddresses has already stored.
	 */
	private String parseAddressName(JSONObject addr) throws FormulaException {
		String name = addr.getString("name");
		if (name.isEmpty())
			throw new FormulaException("Empty address name: " + addr.toString());
		Collection<Datapoint> col = addresses.values();
		for (Datapoint existing : col) {
			if (existing.getName().equals(name))
				throw new FormulaException("Duplicate address name: " + name);
		}
		return name;
	}
	/**
	 * Parameter values are read as strings, in the order given by json.names().
	 */
	private Map<String, String> parseParameters(JSONObject action) {
		HashMap<String, String> map = new HashMap<>();
		JSONObject json= action.optJSONObject("parameters");
		if (json == null)
			return map;
		// names() returns null for an object without keys, and the loop condition covers that; an
		// absent parameters object has already returned an empty map above.
		JSONArray names = json.names();
		for (int i=0; names!=null && i<names.length(); ++i) {
			String key = names.getString(i);
			String value = json.getString(key);
			map.put(key, value);
		}
		return map;
	}
	/**
	 * Connections are looked up while parsing addresses, so loadConnections must have completed.
	 */
	private Connection findConnection(String connId) throws FormulaException {
		Connection conn = connections.get(connId);
		if (conn == null)
			throw new FormulaException("No such connection: " + connId);
		return conn;
	}
	/**
	 * Zero is accepted; only a negative pause is rejected.
	 */
	private ActionList.PauseAction parsePauseAction(JSONObject jact) throws FormulaException {
		int pause = jact.getInt("pause");
		if (pause < 0)
			throw new FormulaException("delay < 0: " + pause);
		return new ActionList.PauseAction(pause);
	}
	/**
	 * Used by parseComponentControl, so the control table must be complete before pages are
	 * parsed.
	 */
	private ControlConfig findControl(String controlId) throws FormulaException {
		ControlConfig ctrl = controls.get(controlId);
		if (ctrl == null)
			throw new FormulaException("No such control: " + controlId);
		return ctrl;
	}

	/**
	 * Builds the profile in a fixed order because each stage resolves ids from tables built
	 * earlier: connections before addresses, addresses before controls, controls before pages,
	 * pages before rooms, and rooms before sections and the default room. defaultLanguage and the
	 * empty language set must exist before the first text is parsed. The collected languages are
	 * stored in the settings only at the end, after the welcome messages and all other texts have
	 * been read.
	 */
	private Profile parseProfile(JSONObject root, ProfileSettings settings) throws FormulaException, JSONException {
		String defaultLang = root.getString("defaultLanguage");
		this.defaultLanguage = Language.fromCode(defaultLang);
		if (defaultLanguage == null)
			throw new FormulaException("no such default language: " + defaultLang);
		this.languages = EnumSet.noneOf(Language.class);
		String id = root.getString("id");
		LocalizedString name = parseText(root, "label");
		Profile profile = new Profile(id, name, settings, resources);

		// Layout configurations depend on no other table, so they are added before any table is
		// built.
		HashSet<EnumPair> layouts = parseLayouts(root.optJSONArray("layoutConfigurations"));
		addLayouts(profile, layouts);
		connections = loadConnections(root.getJSONArray("connections"));
		loadAddresses(root.getJSONArray("addresses"));
		loadControls(root.getJSONArray("controls"));
		pages = parsePages(root.getJSONArray("pages"));
		rooms = parseRooms(root.getJSONArray("rooms"));

		// Tables are copied into the profile only after rooms are parsed, so a reference error in
		// any earlier stage stops before the profile receives datapoints, connections or controls.
		addAddresses(profile, addresses.values());
		addConnections(profile, connections.values());
		addControls(profile, controls.values());
		loadSections(profile, root.getJSONArray("sections"));
		profile.setWelcomeMessage(parseLocalizedText(root, "welcomeMessage"));
		profile.setShortWelcomeMessage(parseLocalizedText(root, "shortWelcomeMessage"));
		profile.setTags(parseStringSet(root.optJSONArray("allowedThemes")));
		profile.setSheetType(parseEnum(SheetType.class, root.getString("navigationMode")));
		// defaultTheme is optional; when present it must name a WoodFinish constant.
		if (root.has("defaultTheme"))
			profile.setRenderMode(parseEnum(WoodFinish.class, root.getString("defaultTheme")));
		// defaultRoomId is optional, but a present id must name a parsed room.
		String defaultRoomId = root.optString("defaultRoomId", null);
		if (defaultRoomId != null)
			profile.setDefaultRoom(findRoom(defaultRoomId));
		profile.setUseActiveHighlightColor(root.optBoolean("useActiveHighlightColor"));
		profile.setActiveHighlightColor(root.has("activeHighlightColor") ? root.getInt("activeHighlightColor") : null);
		profile.setUseInactiveHighlightColor(root.optBoolean("useInactiveHighlightColor"));
		profile.setInactiveHighlightColor(root.has("inactiveHighlightColor") ? root.getInt("inactiveHighlightColor") : null);
		settings.setRules(languages);
		return profile;
	}
	/**
	 * Used by parseLayoutEntry, so parsePages must have run.
	 */
	private PageLayout findPage(String pageId) throws FormulaException {
		PageLayout page = pages.get(pageId);
		if (page == null)
			throw new FormulaException("No such page: " + pageId);
		return page;
	}
	/**
	 * Used for most labels; records the text's languages in the shared set.
	 */
	private LocalizedString parseText(JSONObject config, String key) throws FormulaException {
		LocalizedString label = LabelJson.parseLabelGroup(config, key, defaultLanguage, resources);
		collectLanguages(label);
		return label;
	}
	/**
	 * Used for sections and for the default room, both resolved after parseRooms.
	 */
	private Room findRoom(String roomId) throws FormulaException {
		Room room = rooms.get(roomId);
		if (room == null)
			throw new FormulaException("No such room: " + roomId);
		return room;
	}
	/**
	 * The RGB sequence and the switch sequence share RgbConfig.VARIABLES, while the three color
	 * expressions and the switch expression see only datapoints. Both display options default to
	 * true when absent.
	 */
	private RgbConfig parseRgb(JSONObject config) throws FormulaException {
		String id = config.getString("id");
		LocalizedString label = parseText(config, "label");
		Set<VariableExpr> variables = RgbConfig.VARIABLES;
		ActionList actions = parseSliderActions(config.getJSONArray("rgbSequence"), variables);
		Expr red = parseExpression(config.getString("redExpression"));
		Expr green = parseExpression(config.getString("greenExpression"));
		Expr blue = parseExpression(config.getString("blueExpression"));
		int sendInterval = config.getInt("sliderSendInterval");
		ActionList switchSequence = parseSwitchActions(config.getJSONArray("switchSequence"), variables);
		Expr switchExpression = parseExpression(config.getString("switchExpression"));
		boolean colorDisplay = config.optBoolean("showColorIndicator", true);
		boolean colorPresets = config.optBoolean("showColorPresets", true);
		return new RgbConfig(id, label, actions, red, green, blue, sendInterval, switchSequence, switchExpression, colorDisplay, colorPresets);
	}

	/**
	 * pin is optional and stays null when absent, and fingerprintUnlock defaults to false. Layouts
	 * are appended to the list the Room object exposes rather than passed to its constructor.
	 */
	private Room parseRoom(JSONObject room) throws FormulaException {
		String id = room.getString("id");
		LocalizedString label = parseText(room, "label");
		RoomIcon icon = parseEnum(RoomIcon.class, room.getString("symbol"));
		String pin = room.optString("pin", null);
		Room result = new Room(id, label, icon, pin);
		result.setFingerprintUnlock(room.optBoolean("fingerprintUnlock"));
		ArrayList<RoomLayout> appearances = result.getLayouts();
		JSONArray jappearances = room.getJSONArray("layouts");
		final int n = jappearances.length();
		for (int i=0; i<n; ++i) {
			JSONObject jlayout = jappearances.getJSONObject(i);
			RoomLayout layout = parseLayoutEntry(jlayout);
			appearances.add(layout);
		}
		return result;
	}
	/**
	 * Returns the default only when the key is absent; a present value is read as a double and
	 * narrowed to float.
	 */
	private float readFloat(JSONObject config, String key, float def) {
		return config.has(key)? (float) config.getDouble(key) : def;
	}
	/**
	 * Page ids must refer to pages parsed earlier. The compatibility block gives the screen size
	 * and orientation this layout applies to.
	 */
	private RoomLayout parseLayoutEntry(JSONObject jlayout) throws FormulaException {
		ScreenType screen = parseEnum(ScreenType.class, jlayout.getJSONObject("compatibility").getString("displaySize"));
		Orientation orientation = parseEnum(Orientation.class, jlayout.getJSONObject("compatibility").getString("orientation"));
		RoomLayout layout = new RoomLayout(new EnumPair(screen, orientation));
		ArrayList<PageLayout> widgets = layout.getWidgets();
		JSONArray jwidgets = jlayout.getJSONArray("pageIds");
		final int n2 = jwidgets.length();
		for (int i=0; i<n2; ++i) {
			String pageId = jwidgets.getString(i);
			PageLayout widget = findPage(pageId);
			widgets.add(widget);
		}
		return layout;
	}
	/**
	 * Room ids must be unique. Rooms refer to pages, so parsePages must have run.
	 */
	private HashMap<String, Room> parseRooms(JSONArray jrooms) throws FormulaException {
		HashMap<String, Room> rooms = new HashMap<>();
		final int n = jrooms.length();
		for (int i=0; i<n; ++i) {
			JSONObject jroom = jrooms.getJSONObject(i);
			Room room = parseRoom(jroom);
			if (rooms.put(room.getId(), room) != null) {
				throw new FormulaException("Duplicate room id " + room.getId());
			}
		}
		return rooms;
	}
	/**
	 * Wraps any JSONException thrown during parsing, including those for missing required keys, so
	 * callers of parse get a FormulaException for malformed JSON and for absent mandatory fields
	 * alike.
	 */
	private Profile parseProfileString(String profileJson) throws FormulaException {
		try {
			JSONObject root = new JSONObject(profileJson);
			return parseProfileRoot(root);
		} catch (JSONException e) {
			throw new FormulaException(e);
		}
	}
	/**
	 * An absent targetControlIds becomes an immutable empty set, while an absent scene object
	 * leaves the scene map null. Targets are validated later by validateSceneButtons, once all
	 * controls are known.
	 */
	private SceneButtonConfig parseSceneButton(JSONObject button) throws FormulaException {
		String id = button.getString("id");
		LocalizedString label = parseText(button, "label");
		SceneButtonConfig result = new SceneButtonConfig(id, label);
		result.setTargetControlIds(parseStringSetOrEmpty(button.optJSONArray("targetControlIds")));
		result.setScene(parseSceneMap(button.optJSONObject("scene")));
		return result;
	}
	/**
	 * The meta block is parsed before the profile block so the format version is known when
	 * profile parsing starts.
	 */
	private Profile parseProfileRoot(JSONObject root) throws FormulaException, JSONException {
		JSONObject meta = root.getJSONObject("meta");
		ProfileSettings settings = parseMeta(meta);
		JSONObject profile = root.getJSONObject("profile");
		return parseProfile(profile , settings);
	}
	/**
	 * Returns null, not an empty map, when the scene object is absent; otherwise each key is
	 * copied with its string value.
	 */
	private Map<String, String> parseSceneMap(JSONObject scene) {
		if (scene == null) return null;
		HashMap<String, String> result = new HashMap<>();
		for (Iterator<String> it = scene.keys(); it.hasNext();) {
			String controlId = it.next();
			result.put(controlId, scene.getString(controlId));
		}
		return result;
	}

	/**
	 * Builds the datapoint subclass that matches the referenced connection's type and casts the
	 * connection to the class parseConnection created for that type. HTTP and IR datapoints need
	 * only id, connection and name. KNX needs a data type and at least one of the read and write
	 * group addresses. Sonos and JavaScript read "type" in their own way. The refresh interval
	 * defaults to 0 and is set on every kind.
	 */
	private Datapoint parseAddress(JSONObject addr) throws FormulaException {
		String addrId = addr.getString("id");
		String name = parseAddressName(addr);
		int refresh = addr.optInt("refreshInterval");
		String connId = addr.getString("connectionId");
		Connection connection = findConnection(connId);
		Datapoint result;
		switch (connection.getType()) {
		case HTTP:
			UrlResource connection2 = (UrlResource) connection;
			result = new StringDatapoint(addrId, connection2, name);
			break;
		case IR:
			IrAddress irConnection = (IrAddress) connection;
			result = new ByteArrayDatapoint(addrId, irConnection, name);
			break;
		case KNX:
			DatapointType knxDataType = parseDataType(addr.getString("type"));
			GroupAddress readAddress = parseOptionalGroupAddress(addr, "readAddress");
			GroupAddress writeAddress = parseOptionalGroupAddress(addr, "writeAddress");
			if (readAddress == null && writeAddress == null)
				throw new FormulaException("KNX address is missing both read and write addresses: " +addr);
			result = new KnxAddress(addrId, (KnxListAddress) connection, knxDataType, name, readAddress, writeAddress);
			break;
		case SONOS:
			// Without commandType, "type" names the playback command and the value type is VOID.
			// With commandType, that key names the command and "type" names the value type
			// instead.
			String commandTypeName = addr.optString("commandType");
			if (commandTypeName.isEmpty()) {
				PlaybackCommand command = parseEnum(PlaybackCommand.class, addr.getString("type"));
				result = new CommandDatapoint(addrId, (SonosAddress) connection, name, command, CommandDatapoint.CommandValueType.VOID);
			} else {
				PlaybackCommand command = parseEnum(PlaybackCommand.class, commandTypeName);
				CommandDatapoint.CommandValueType valueType = parseEnum(CommandDatapoint.CommandValueType.class, addr.getString("type"));
				result = new CommandDatapoint(addrId, (SonosAddress) connection, name, command, valueType);
			}
			break;
	case JS:
			boolean canRead = addr.getBoolean("canRead");
			boolean canWrite = addr.getBoolean("canWrite");
			String propertyName = addr.getString("propertyName");
			// An absent or empty type defaults to STRING. iconId and both range bounds default to
			// -1 when absent, and iconName defaults to an empty string.
			String valueTypeValue = addr.optString("type");
			if (valueTypeValue.isEmpty())
				valueTypeValue = JavascriptAddress.ValueType.STRING.name();
			JavascriptAddress.ValueType valueType = parseEnum(JavascriptAddress.ValueType.class, valueTypeValue);
			JavascriptAddress javascriptAddress = new JavascriptAddress(addrId, (JavascriptDriverAddress) connection, name, propertyName, valueType, canRead, canWrite);
			javascriptAddress.setStringValue(addr.optString("iconName"));
			javascriptAddress.setIntValue(addr.optInt("iconId", -1));
			javascriptAddress.setDoubleValue(addr.optDouble("rangeFrom", -1));
			javascriptAddress.setDoubleLevel(addr.optDouble("rangeTo", -1));
			result = javascriptAddress;
			break;
	default:
			throw new IllegalStateException("Unhandled connection type: " + connection.getType());
		}
		result.setRefreshInterval(refresh);
		return result;
	}
	/**
	 * Unlike parseStringSet, an absent array yields the immutable Collections.emptySet.
	 */
	private Set<String> parseStringSetOrEmpty(JSONArray ids) {
		if (ids == null)
			return Collections.emptySet();
		HashSet<String> idSet = new HashSet<>();
		final int n = ids.length();
		for (int i=0; i<n; ++i) {
			String id = ids.getString(i);
			idSet.add(id);
		}
		return idSet;
	}
	/**
	 * Both address and port are required.
	 */
	private ListAddress.ListEntry parseKnxAddressEntry(JSONObject addr) {
		String ipAddress = addr.getString("address");
		int port = addr.getInt("port");
		return new ListAddress.ListEntry(ipAddress, port);
	}
	/**
	 * Room ids must refer to rooms already parsed; loadSections checks uniqueness across sections.
	 */
	private Section parseSection(JSONObject jsection) throws FormulaException {
		String id = jsection.getString("id");
		LocalizedString name = parseText(jsection, "label");
		Section section = new Section(id, name);
		ArrayList<Room> rooms = section.getRooms();
		JSONArray jrooms = jsection.getJSONArray("roomIds");
		final int n = jrooms.length();
		for (int i=0; i<n; ++i) {
			String roomId = jrooms.getString(i);
			Room room = findRoom(roomId);
			rooms.add(room);
		}
		return section;
	}
	/**
	 * Each datapoint is passed to PathSanitizer.sanitize before it is stored. Duplicate names are
	 * caught inside parseAddress and duplicate ids here after parsing, so two entries sharing both
	 * id and name fail on the name check first.
	 */
	private void loadAddresses(JSONArray jaddresses) throws FormulaException {
		addresses = new HashMap<>();
		final int n = jaddresses.length();
		for (int i=0; i<n; ++i) {
			JSONObject jaddr = jaddresses.getJSONObject(i);
			Datapoint addr = parseAddress(jaddr);
			PathSanitizer.sanitize(addr);
			if (addresses.put(addr.getId(), addr) != null) {
				throw new FormulaException("Duplicate address id " + addr.getId());
			}
		}
	}
	/**
	 * Sections are appended to the profile's own list in file order. A room may belong to at most
	 * one section, and listing it twice within the same section also fails; section ids must be
	 * unique.
	 */
	private void loadSections(Profile profile, JSONArray jsections) throws FormulaException {
		ArrayList<Section> sections = profile.getSections();
		HashSet<String> assignedRooms = new HashSet<>();
		HashSet<String> usedSectionIds = new HashSet<>();
		final int n = jsections.length();
		for (int i=0; i<n; ++i) {
			JSONObject jsection = jsections.getJSONObject(i);
			Section section = parseSection(jsection);
			for (Room room : section.getRooms()) {
				if (!assignedRooms.add(room.getId()))
					throw new FormulaException("Rooms cannot be references multiple times: " + room.getId());
			}
			if (!usedSectionIds.add(section.getId()))
				throw new FormulaException("Duplicate section id " + section.getId());
			sections.add(section);
		}
	}
	/**
	 * Up and down each have a label plus separate click and long-press sequences, all parsed
	 * without variables. The single-button flag comes from useSingleLabel and is false before
	 * format 3.
	 */
	private BlindsConfig parseBlinds(JSONObject control) throws FormulaException {
		String id = control.getString("id");
		LocalizedString label = parseText(control, "label");
		boolean showSingleButton = useSingleLabel(control);
		ControlIcon symbols = parseEnum(ControlIcon.class, control.getString("symbols"));
		LocalizedString down = parseLocalizedText(control, "downLabel");
		ActionList down1 = parseActionsNoVariables(control.getJSONArray("downClickSequence"));
		ActionList down2 = parseActionsNoVariables(control.getJSONArray("downLongPressSequence"));
		LocalizedString up = parseLocalizedText(control, "upLabel");
		ActionList up1 = parseActionsNoVariables(control.getJSONArray("upClickSequence"));
		ActionList up2 = parseActionsNoVariables(control.getJSONArray("upLongPressSequence"));
		return new BlindsConfig(id, label, showSingleButton, symbols, down, down1, down2, up, up1, up2);
	}
	/**
	 * The local SIP profile requires user, password and domain, while the peer profile treats them
	 * as optional.
	 */
	private SipCallConfig parseSip(JSONObject control) throws FormulaException {
		String id = control.getString("id");
		LocalizedString label = parseText(control, "label");
		SipEndpoint local = parseLocalSip(control.getJSONObject("localSipProfile"));
		SipEndpoint peer = parseSipProfile(control.getJSONObject("peerSipProfile"), true);
		String dtmfTones = control.getString("dtmfTones");
		return new SipCallConfig(id, label, local, peer, dtmfTones);
	}
	/**
	 * Before format 4 a button had a single buttonSequence, used as the release sequence with no
	 * press sequence. From version 4 on both sequences are required.
	 */
	private ButtonConfig parseButton(JSONObject button) throws FormulaException {
		String id = button.getString("id");
		LocalizedString label = parseText(button, "label");
		ActionList releaseButtonSequence;
		ActionList pressButtonSequence;
		if (version < 4) {
			releaseButtonSequence = parseActionsNoVariables(button.getJSONArray("buttonSequence"));
			pressButtonSequence = null;
		} else {
			releaseButtonSequence = parseActionsNoVariables(button.getJSONArray("releaseButtonSequence"));
			pressButtonSequence = parseActionsNoVariables(button.getJSONArray("pressButtonSequence"));
		}
		return new ButtonConfig(id, label, releaseButtonSequence, pressButtonSequence);
	}
	private SipEndpoint parseLocalSip(JSONObject jsip) throws FormulaException {
		return parseSipProfile(jsip, false);
	}
	/**
	 * Used for sequences whose write expressions may refer only to datapoints.
	 */
	private ActionList parseActionsNoVariables(JSONArray jactions) throws FormulaException {
		Set<VariableExpr> NO_VARIABLES = Collections.emptySet();
		return parseActions(jactions, NO_VARIABLES);
	}
	/**
	 * With useDefaults, user, password and domain may be absent and become null; otherwise they
	 * are required. Port defaults to 5060, transport to UDP and keep-alive to false. Password,
	 * authUserName and proxyAddress are applied only when present.
	 */
	private SipEndpoint parseSipProfile(JSONObject jobject, boolean useDefaults) throws FormulaException {
		String user = useDefaults? jobject.optString("userName", null) : jobject.getString("userName");
		String password = useDefaults? jobject.optString("password", null) : jobject.getString("password");
		String authUser = jobject.optString("authUserName", null);
		String domain = useDefaults? jobject.optString("sipDomain", null) : jobject.getString("sipDomain");
		int port = jobject.optInt("port", 5060);
		SipEndpoint.SipTransport protocol = parseEnum(SipEndpoint.SipTransport.class, jobject.optString("protocol", SipEndpoint.SipTransport.UDP.name()));
		String proxyAddress = jobject.optString("proxyAddress", null);
		boolean keepAlive = jobject.optBoolean("sendKeepAlive", false);
		SipEndpoint address = new SipEndpoint(user, domain, port);
		if (password != null)
			address.setPassword(password);
		if (authUser != null)
			address.setProxy(authUser);
		address.setTransport(protocol);
		if (proxyAddress != null)
			address.setRealm(proxyAddress);
		address.setSecure(keepAlive);
		return address;
	}

	/**
	 * Protocol must name a ConnectionType constant, and the matching method reads the
	 * type-specific fields.
	 */
	private Connection parseConnection(JSONObject jconnection) throws FormulaException, JSONException {
		String id = jconnection.getString("id");
		String name = jconnection.getString("name");
		Connection.ConnectionType connType = parseEnum(Connection.ConnectionType.class, jconnection.getString("protocol"));
		switch (connType) {
		case HTTP: return parseHttpConnection(jconnection, id, name);
		case IR: return parseIrConnection(jconnection, id, name);
		case KNX: return parseKnxConnection(jconnection, id, name);
		case SONOS: return parseSonosConnection(jconnection, id, name);
		case JS: return parseJsConnection(jconnection, id, name);
		default: throw new IllegalStateException();
		}
	}
	
	/**
	 * The slider sequence may use SliderConfig.VARIABLES. The slider expression and send interval
	 * are required, with no format-1 fallback for the interval as the snappers have.
	 */
	private SliderConfig parseSlider(JSONObject control) throws FormulaException {
		String id = control.getString("id");
		LocalizedString label = parseText(control, "label");
		Set<VariableExpr> variables = SliderConfig.VARIABLES;
		ControlIcon symbols = parseEnum(ControlIcon.class, control.getString("symbols"));
		ActionList actions = parseSliderActions(control.getJSONArray("sliderSequence"), variables);
		Expr expression = parseExpression(control.getString("sliderExpression"));
		int sendInterval = control.getInt("sliderSendInterval");
		return new SliderConfig(id, label, symbols, actions, expression, sendInterval);
	}
	/**
	 * Connection ids must be unique; this runs before any address is parsed.
	 */
	private HashMap<String, Connection> loadConnections(JSONArray jconnections) throws FormulaException, JSONException {
		HashMap<String, Connection> connections = new HashMap<>();
		final int n = jconnections.length();
		for (int i=0; i<n; ++i) {
			JSONObject jconnection = jconnections.getJSONObject(i);
			Connection connection = parseConnection(jconnection);
			if (connections.put(connection.getId(), connection) != null) {
				throw new FormulaException("Duplicate connection id " + connection.getId());
			}
		}
		return connections;
	}
	private ActionList parseSliderActions(JSONArray jactions, Set<VariableExpr> variables) throws FormulaException {
		return parseActions(jactions, variables);
	}

	/**
	 * The note is applied to every control after its type-specific parse and defaults to an empty
	 * string.
	 */
	private ControlConfig parseControl(JSONObject jctrl) throws FormulaException {
		ControlConfig ctrl = parseControlByType(jctrl);
		ctrl.setNote(jctrl.optString("note"));
		return ctrl;
	}
	/**
	 * Both the slider and switch sequences use SliderSwitchConfig.VARIABLES. The highlight colors
	 * follow the same null-when-absent rule as parseSwitch.
	 */
	private SliderSwitchConfig parseSliderSwitch(JSONObject jcontrol) throws FormulaException {
		String id = jcontrol.getString("id");
		LocalizedString label = parseText(jcontrol, "label");
		Set<VariableExpr> sliderVars = SliderSwitchConfig.VARIABLES;
		ControlIcon symbols = parseEnum(ControlIcon.class, jcontrol.getString("symbols"));
		ActionList sliderActions = parseSliderActions(jcontrol.getJSONArray("sliderSequence"), sliderVars);
		Expr sliderExpr = parseExpression(jcontrol.getString("sliderExpression"));
		int sendInterval = jcontrol.getInt("sliderSendInterval");
		ActionList switchActions = parseSwitchActions(jcontrol.getJSONArray("switchSequence"), sliderVars);
		Expr switchExpr = parseExpression(jcontrol.getString("switchExpression"));
		SliderSwitchConfig sliderSwitch = new SliderSwitchConfig(id, label, symbols, sliderActions, sliderExpr, sendInterval, switchActions, switchExpr);
		sliderSwitch.setUseActiveHighlightColor(jcontrol.optBoolean("useActiveHighlightColor"));
		sliderSwitch.setActiveHighlightColor(jcontrol.has("activeHighlightColor") ? jcontrol.getInt("activeHighlightColor") : null);
		sliderSwitch.setUseInactiveHighlightColor(jcontrol.optBoolean("useInactiveHighlightColor"));
		sliderSwitch.setInactiveHighlightColor(jcontrol.has("inactiveHighlightColor") ? jcontrol.getInt("inactiveHighlightColor") : null);
		return sliderSwitch;
	}
	/**
	 * Binds a page cell to an existing control, with a per-cell label read through
	 * parseLocalizedText.
	 */
	private ControlComponent parseComponentControl(JSONObject jcomponent) throws FormulaException {
		ControlConfig ctrl = findControl(jcomponent.getString("controlId"));
		LocalizedString label = parseLocalizedText(jcomponent, "label");
		return new ControlComponent(ctrl , label);
	}
	/**
	 * Matches the snapper part of parseSnapperSwitch, with the send interval fixed at 200 for
	 * format 1.
	 */
	private SnapperConfig parseSnapper(JSONObject jcontrol) throws FormulaException {
		String id = jcontrol.getString("id");
		LocalizedString label = parseText(jcontrol, "label");
		ControlIcon symbols = parseEnum(ControlIcon.class, jcontrol.getString("symbols"));
		ActionList sliderUpSequence = parseActionsNoVariables(jcontrol.getJSONArray("snapperPositiveSequence"));
		ActionList sliderDownSequence = parseActionsNoVariables(jcontrol.getJSONArray("snapperNegativeSequence"));
		int sendInterval = readSendInterval(jcontrol, "snapperSendInterval");
		return new SnapperConfig(id, label, symbols, sliderUpSequence, sliderDownSequence, sendInterval);
	}
	/**
	 * Public entry point. It reads the whole stream into memory as UTF-8, closing the stream, then
	 * parses the text. Each call sets the parser's fields again, so state from an earlier call is
	 * not reused.
	 */
	public Profile parse(InputStream is) throws FormulaException, IOException {
		Reader reader = new InputStreamReader(is, utf8);
		StringWriter writer = new StringWriter();
		copyStream(reader, writer);
		return parseProfileString(writer.toString());
	}
}
