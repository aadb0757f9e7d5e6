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

import l.b.b;
import l.b.c;
import l.b.d;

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

/**
 * Holds mutable state for one parse in its fields: version, languages and the id maps. One
 * instance therefore must not run two parses at the same time, and each parse overwrites the
 * previous one's state.
 */
public class ProfileParser {

	private static final Charset utf8 = Charset.forName("UTF-8");
	
	/**
	 * The format version from meta. It gates many layouts: 1 uses a fixed send interval and old
	 * data type names, 3 adds useSingleLabel, 4 adds press/release button sequences, 5 adds KNX
	 * address lists, and 8 adds structured JS parameters.
	 */
	private int version;
	private Language defaultLanguage;
	private EnumSet<Language> languages;
	private HashMap<String, Connection> connections;
	private HashMap<String, Datapoint> addresses;
	private HashMap<String, ControlConfig> controls;
	private HashMap<String, PageLayout> pages;
	private HashMap<String, Room> rooms;
	private final LocaleProvider resources;
	
	public ProfileParser(LocaleProvider resources) {
		this.resources = resources;
	}
	
	/**
	 * Type names must match exactly, including the inner spaces. Any other value fails the parse.
	 */
	private ControlConfig parseControlByType(d ctrl) throws FormulaException {
		String type = ctrl.i("type");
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
	 * Used only by the snapper controls. Slider, slider switch and rgb read their interval
	 * directly.
	 */
	private int readSendInterval(d ctrl, String key) {
		// format version 1 always uses a fixed interval of 200
		if (version == 1)
			return 200;
		else
			return ctrl.e(key);
	}
	/**
	 * Scene targets are validated only after the loop, because a scene button may name a control
	 * that appears later in the array.
	 */
	private void loadControls(b jcontrols) throws FormulaException {
		controls = new HashMap<>();
		final int n = jcontrols.e();
		for (int i=0; i<n; ++i) {
			d jctrl = jcontrols.c(i);
			ControlConfig ctrl = parseControl(jctrl);
			// Map.put has already replaced the earlier control when this throws. The exception
			// aborts the parse, so the replaced entry is never used.
			if (controls.put(ctrl.getId(), ctrl) != null) {
				throw new FormulaException("Duplicate control id " + ctrl.getId());
			}
		}
		validateSceneButtons(controls);
	}

	private SnapperSwitchConfig parseSnapperSwitch(d jcontrol) throws FormulaException {
		String id = jcontrol.i("id");
		LocalizedString label = parseText(jcontrol, "label");
		Set<VariableExpr> variables = SnapperSwitchConfig.VARIABLES;
		ControlIcon symbols = parseEnum(ControlIcon.class, jcontrol.i("symbols"));
		ActionList sliderUpSequence = parseActionsNoVariables(jcontrol.f("snapperPositiveSequence"));
		ActionList sliderDownSequence = parseActionsNoVariables(jcontrol.f("snapperNegativeSequence"));
		int sendInterval = readSendInterval(jcontrol, "snapperSendInterval");
		ActionList switchSequence = parseSwitchActions(jcontrol.f("switchSequence"), variables);
		Expr switchExpression = parseExpression(jcontrol.i("switchExpression"));
		return new SnapperSwitchConfig(id, label, symbols, sliderUpSequence, sliderDownSequence, sendInterval, switchSequence, switchExpression);
	}
	/**
	 * Format version 1 uses its own type names, listed in mapDataType. Later versions use the
	 * DatapointType constant names.
	 */
	private DatapointType parseDataType(String dataTypeName) throws FormulaException {
		if (version == 1)
			return mapDataType(dataTypeName);
		else
			return parseEnum(DatapointType.class, dataTypeName);
	}
	// data type names used by format version 1
	private DatapointType mapDataType(String dataTypeName) throws FormulaException {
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
	private SonosAddress parseSonosConnection(d conn, String connId, String connName) throws c {
		ArrayList<SonosAddress.SonosEntry> addrs = new ArrayList<>();
		b jaddrs = conn.f("addresses");
		// An empty address list is rejected.
		if (jaddrs.e() == 0) throw new c("SonosConnection must have at least one address!");
		for (int i=0; i<jaddrs.e(); ++i) {
			SonosAddress.SonosEntry sonosAddr = parseSonosAddress(jaddrs.c(i));
			addrs.add(sonosAddr);
		}
		return new SonosAddress(connId, connName, addrs);
	}
	private SonosAddress.SonosEntry parseSonosAddress(d addr) {
		String address = addr.w("address");
		int port = addr.r("port");
		String serialNumber = addr.w("serialNumber");
		return new SonosAddress.SonosEntry(address, port, serialNumber);
	}
	/**
	 * Display texts are optional, and a null array gives an empty list.
	 */
	private List<ValueDisplayConfig.DisplayText> parseDisplayTexts(b jarr) throws FormulaException {
		List<ValueDisplayConfig.DisplayText> list = new ArrayList<>();
		if (jarr == null)
			return list;
		final int n = jarr.e();
		for (int i=0; i<n; ++i) {
			d json = jarr.c(i);
			// Display-text expressions get an empty address set, so they may use only
			// ValueDisplayConfig.VARIABLES and no addresses.
			Expr expression = compileExpression(json.i("expression"), Collections.emptySet(), ValueDisplayConfig.VARIABLES);
			LocalizedString display = parseText(json, "label");
			list.add(new ValueDisplayConfig.DisplayText(expression, display));
		}
		return list;
	}

	private SqueezeBoxRemoteConfig parseSqueezeBoxRemote(d config) throws FormulaException {
		String id = config.i("id");
		LocalizedString label = parseText(config, "label");
		String host = config.i("host");
		int port = config.e("port");
		String userName = config.i("userName");
		String password = config.i("password");
		return new SqueezeBoxRemoteConfig(id, label, host, port, userName, password);
	}

	/**
	 * Matches constant names exactly and case-sensitively. A null value makes Enum.valueOf throw
	 * NullPointerException, which is not caught here.
	 */
	private <T extends Enum<T>> T parseEnum(Class<T> enumType, String value) throws FormulaException  {
		try {
			return Enum.valueOf(enumType, value);
		} catch (IllegalArgumentException e) {
			throw new FormulaException("No such enum constant in " + enumType.getSimpleName() + ": " + value, e);
		}
	}
	/**
	 * Defaults when a key is absent: both scaling factors 1, aspect ratio limits 0 and
	 * Float.MAX_VALUE, and size limits Integer.MAX_VALUE.
	 */
	private SqueezeLayout parseSqueezeComponent(d squeeze) throws FormulaException {
		d params = squeeze.g("params");
		float resize = readFloat(params, "widthScalingFactor", 1);
		float similar = readFloat(params, "heightScalingFactor", 1);
		float minRatio = readFloat(params, "minAspectRatio", 0);
		float maxRatio = readFloat(params, "maxAspectRatio", Float.MAX_VALUE);
		int maxWidth = params.s("maxWidth", Integer.MAX_VALUE);
		int maxHeight = params.s("maxHeight", Integer.MAX_VALUE);
		LayoutComponent component = parseComponent(squeeze.g("component"));
		SqueezeLayout.SqueezeConstraints constraints = new SqueezeLayout.SqueezeConstraints();
		applyMargins(squeeze.u("margins"), constraints);
		SqueezeLayout layout = new SqueezeLayout(component, constraints);
		layout.resize(resize, similar);
		layout.stretch(minRatio, maxRatio);
		layout.position(maxWidth, maxHeight);
		return layout;
	}
	/**
	 * A null array yields an empty list. Action types other than the four below are skipped
	 * without error.
	 */
	private ActionList parseActions(b jactions, Set<VariableExpr> variables) throws FormulaException {
		ActionList result = new ActionList();
		if (jactions == null)
			return result;
		final int n = jactions.e();
		for (int i=0; i<n; ++i) {
			d jact = jactions.c(i);
			String actionType = jact.i("action");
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
				// An openExternalApp action with an unknown app comes back as null and is dropped,
				// so the rest of the list still loads.
				OpenExternalAppAction open = parseOpenAppAction(jact);
				if (open != null)
					result.add(open);
				break;
			}
		}
		return result;
	}
	/**
	 * Unlike parseStringSetOrEmpty, this always returns a mutable HashSet, even for null input.
	 */
	private Set<String> parseStringSet(b setJson) {
		HashSet<String> result = new HashSet<>();
		if (setJson != null) {
			final int n = setJson.e();
			for (int i=0; i<n; ++i) {
				result.add(setJson.d(i));
			}
		}
		return result;
	}

	/**
	 * No control variables are allowed here, only address references. Use
	 * parseExpressionWithVariables where a control's VARIABLES must be visible.
	 */
	private Expr parseExpression(String formula) throws FormulaException {
		return compileExpression(formula, addresses.keySet(), Collections.emptySet());
	}
	private SwitchConfig parseSwitch(d config) throws FormulaException {
		String id = config.i("id");
		LocalizedString label = parseText(config, "label");
		Set<VariableExpr> variables = SwitchConfig.VARIABLES;
		ActionList switchSequence = parseSwitchActions(config.f("switchSequence"), variables);
		Expr switchExpression = parseExpression(config.i("switchExpression"));
		SwitchConfig swit = new SwitchConfig(id, label, switchSequence, switchExpression);
		swit.setUseActiveHighlightColor(config.o("useActiveHighlightColor"));
		swit.setActiveHighlightColor(config.j("activeHighlightColor") ? config.e("activeHighlightColor") : null);
		swit.setUseInactiveHighlightColor(config.o("useInactiveHighlightColor"));
		swit.setInactiveHighlightColor(config.j("inactiveHighlightColor") ? config.e("inactiveHighlightColor") : null);
		return swit;
	}
	private Expr parseExpressionWithVariables(String formula, Set<VariableExpr> variables) throws FormulaException {
		return compileExpression(formula, addresses.keySet(), variables);
	}
	private ActionList parseSwitchActions(b jactions, Set<VariableExpr> variables) throws FormulaException {
		return parseActions(jactions, variables);
	}
	
	/**
	 * A null or empty formula is rejected before parsing. Names in the formula resolve only if
	 * they are an "addr"-scoped reference to a known address id, or one of the variables in vars.
	 * Anything else resolves to null.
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
	 * Before format version 3 this is always false, whatever the control contains.
	 */
	private boolean useSingleLabel(d config) {
		return version >= 3 && config.c("useSingleLabel");
	}
	private GridLayout parseGrid(d grid) throws FormulaException {
		d params = grid.g("params");
		String name = params.w("name");
		int rows = params.e("rows");
		int columns = params.e("columns");
		int vgap = params.r("rowSpacing");
		int hgap = params.r("colSpacing");
		// The background style defaults to NONE.
		BackgroundStyle bgstyle = parseEnum(BackgroundStyle.class, grid.x("backgroundStyle", BackgroundStyle.NONE.name()));
		GridLayout layout = new GridLayout(name, rows, columns);
		layout.setSpacing(vgap, hgap);
		layout.setBackgroundStyle(bgstyle);
		b components = grid.f("components");
		int n = components.e();
		for (int i=0; i<n; ++i) {
			d component = components.c(i);
			d comp = component.g("component");
			LayoutComponent component2 = parseComponent(comp);
			d cnst = component.g("extent");
			GridLayout.GridConstraints constraints = parseGridExtent(cnst);
			applyMargins(component.u("margins"), constraints);
			layout.addComponent(component2, constraints);
		}
		return layout;
	}
	private ValueDisplayConfig parseValueDisplay(d config) throws FormulaException {
		String id = config.i("id");
		LocalizedString label = parseText(config, "label");
		boolean labelVisible = config.c("visibleLabel");
		Expr valueExpression = parseExpression(config.i("valueExpression"));
		LocalizedString valueDescription = parseLocalizedText(config, "valueDescription");
		LocalizedString unit = parseLocalizedText(config, "unitString");
		int precision = config.e("precision");
		List<ValueDisplayConfig.DisplayText> displayStrings = parseDisplayTexts(config.t("displayTexts"));
		return new ValueDisplayConfig(id, label, labelVisible, valueExpression, valueDescription, unit, precision, displayStrings);
	}

	/**
	 * The row and column spans default to 1 cell.
	 */
	private GridLayout.GridConstraints parseGridExtent(d cnst) {
		int row = cnst.e("row");
		int col = cnst.e("col");
		int rowCount = cnst.s("rowSpan", 1);
		int colCount = cnst.s("colSpan", 1);
		return new GridLayout.GridConstraints(row, col, rowCount, colCount);
	}
	private WebcamViewerConfig parseWebcamViewer(d config) {
		String id = config.i("id");
		String srcUrl = config.i("url");
		int refreshInterval = config.e("refreshInterval");
		boolean motionJpeg = config.c("motionJpeg");
		return new WebcamViewerConfig(id, srcUrl, refreshInterval, motionJpeg);
	}
	private UrlResource parseHttpConnection(d jconnection, String id, String name) throws FormulaException {
		try {
			URL url = new URL(jconnection.i("url"));
			return new UrlResource(id, name, url);
		} catch (MalformedURLException e) {
			throw new FormulaException(e);
		}
	}
	private ActionList.WriteAction parseWriteAction(d jact, Set<VariableExpr> variables) throws FormulaException {
		String addrId = jact.i("addressId");
		Datapoint addr = findAddress(addrId);
		String eqn = jact.i("expression");
		Expr expr = parseExpressionWithVariables(eqn, variables);
		return new ActionList.WriteAction(addr, expr);
	}
	private IrAddress parseIrConnection(d config, String id, String name) {
		String address = config.i("address");
		int port = config.e("port");
		IrAddress.IrDeviceType type = IrAddress.IrDeviceType.IRTRANS;
		// The type defaults to IRTRANS. An unknown type name is ignored instead of failing the
		// parse.
		try {
			String typeValue = config.w("type");
			if (typeValue != null)
				type = parseEnum(IrAddress.IrDeviceType.class, typeValue);
		} catch (FormulaException ignore) {}
		// This local shadows the format-version field. It is the device's own version from the
		// connection object, with a default of 1.
		int version = config.s("version", 1);
		return new IrAddress(id, name, address, port, type, version);
	}
	private void collectLanguages(LocalizedString label) {
		for (Map.Entry<Language, String> e : label) {
			Language lang = e.getKey();
			languages.add(lang);
		}
	}
	private JavascriptParameter parseParameter(d param) {
		String key = param.i("key");
		String value = param.w("value");
		boolean mandatory = param.c("mandatory");
		LocalizedString displayname = LabelJson.loadLabel(param, "displayname", defaultLanguage);
		LocalizedString description = LabelJson.loadLabel(param, "description", defaultLanguage);
		return new JavascriptParameter(key, value, mandatory, displayname, description);
	}

	private void validateSceneButtons(HashMap<String, ControlConfig> controls) throws FormulaException {
		Collection<ControlConfig> values = controls.values();
		for (ControlConfig ctrl : values) {
			if (ctrl instanceof SceneButtonConfig) {
				SceneButtonConfig scene = (SceneButtonConfig) ctrl;
				validateSceneTargets(controls, scene);
			}
		}
	}
	private JavascriptDriverAddress parseJsConnection(d jconnection, String id, String name) {
		String jsCode = jconnection.w("jsCode");
		HashMap<String, JavascriptParameter> configuration = new HashMap<>();
		d jConfig = jconnection.u("configuration");
		if (jConfig != null) {
			for (Iterator<String> it = jConfig.k(); it.hasNext();) {
				String key = it.next();
				// Before format version 8, each configuration entry is a plain string value. It is
				// wrapped as a non-mandatory parameter with no display name or description.
				if (version < 8) { // old style plain value
					configuration.put(key, new JavascriptParameter(key, jConfig.i(key), false, null, null));
				} else { // new style param
					d param = jConfig.g(key);
					configuration.put(key, parseParameter(param));
				}
			}
		}
		// driverData is a JSON document embedded as a string and parsed a second time here. When
		// it is absent, driverData stays null.
		String dataString = jconnection.x("driverData", null);
		JavascriptDriverData driverData = dataString==null? null : new JavascriptDriverData(new d(dataString), defaultLanguage);
		return new JavascriptDriverAddress(id, name, jsCode, configuration, driverData);
	}

	/**
	 * Every target id must name an existing control that reports itself scene capable.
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


	private KnxListAddress parseKnxConnection(d config, String id, String name) throws c {
		ArrayList<ListAddress.ListEntry> addresses = new ArrayList<>();
		// Before format version 5, the connection object itself carries one address and port. From
		// 5 on, an "addresses" array is required and must not be empty.
		if (version < 5) {
			addresses.add(parseKnxAddressEntry(config));
		} else {
			b entries = config.f("addresses");
			if (entries.e() == 0) throw new c("KnxConnection must have at least one address!");
			for (int i=0; i<entries.e(); ++i) {
				addresses.add(parseKnxAddressEntry(entries.c(i)));
			}
		}
		return new KnxListAddress(id, name, addresses);
	}
	private GroupAddress parseOptionalGroupAddress(d addrObj, String key) throws FormulaException {
		String address = addrObj.x(key, null);
		if (address == null)
			return null;
		try {
			return GroupAddress.parse(address);
		} catch (KnxException e) {
			throw new FormulaException(e);
		}
	}
	private LabelConfig parseLabel(d config) throws FormulaException {
		String id = config.i("id");
		LocalizedString label = parseText(config, "label");
		LabelLayout style = parseLabelStyle(config);
		if (style != null)
			label.setConfig(style);
		return new LabelConfig(id, label);
	}

	private LabelLayout parseLabelStyle(d config) throws FormulaException {
		d style = config.u("style");
		if (style == null)
			return null;
		LabelLayout.FontSize size = parseEnum(LabelLayout.FontSize.class, style.i("size"));
		LabelLayout.HorizontalAlignment halign = parseEnum(LabelLayout.HorizontalAlignment.class, style.i("horizontalAlignment"));
		LabelLayout.VerticalAlignment valign = parseEnum(LabelLayout.VerticalAlignment.class, style.i("verticalAlignment"));
		boolean bold = style.c("bold");
		boolean italic = style.c("italic");
		return new LabelLayout(halign, valign, size, bold, italic);
	}
	/**
	 * An empty type means a page. This lets pages nest inside other components, but nested pages
	 * are not entered into the pages map.
	 */
	private LayoutComponent parseComponent(d component) throws FormulaException {
		String type = component.w("type");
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
	private EnumPair parseLayout(d jdevice) throws FormulaException {
		ScreenType screenType = parseEnum(ScreenType.class, jdevice.i("displaySize"));
		Orientation orientation = parseEnum(Orientation.class, jdevice.i("orientation"));
		return new EnumPair(screenType, orientation);
	}
	private HashSet<EnumPair> parseLayouts(b jlayouts) throws FormulaException {
		HashSet<EnumPair> result = new HashSet<>();
		if (jlayouts == null)
			return result;
		for (int i=0; i<jlayouts.e(); ++i) {
			result.add(parseLayout(jlayouts.c(i)));
		}
		return result;
	}
	private void applyMargins(d margins, LayoutConstraints constraints) {
		if (margins == null)
			return;
		int left = margins.r("left");
		int top = margins.r("top");
		int right = margins.r("right");
		int bottom = margins.r("bottom");
		constraints.setMargins(left, top, right, bottom);
	}
	private MediaButtonConfig parseMediaButton(d control) throws FormulaException  {
		String id = control.i("id");
		LocalizedString label = parseText(control, "label");
		String note = control.w("note");
		RemoteKey remoteKey = parseEnum(RemoteKey.class, control.i("buttonType"));
		ActionList buttonSequence = parseActionsNoVariables(control.f("buttonSequence"));
		return new MediaButtonConfig(id, label, note, remoteKey, buttonSequence);
	}
	/**
	 * Must run before parseProfile, because every version-dependent branch reads the field set
	 * here. Only an upper bound is checked.
	 */
	private ProfileSettings parseMeta(d meta) throws FormulaException {
		this.version = meta.e("version");
		if (version > 9)
			throw new FormulaException(FormulaException.ErrorType.UNSUPPORTED_VERSION, "Version <= 9 expected");
		ProfileSettings settings = new ProfileSettings();
		settings.setDelay(meta.v("lastModified", 0));
		settings.setInterval(meta.s("revision", 0));
		return settings;
	}
	private void addAddresses(Profile profile, Collection<Datapoint> addresses) {
		for (Datapoint addr : addresses) {
			profile.addDatapoint(addr);
		}
	}
	private PageNavigationAction parseNavigateAction(d action) throws FormulaException {
		String actionType = action.i("id");
		Map<EnumPair, Integer> pageNumbers = parsePageNumbers(action);
		return new PageNavigationAction(actionType, pageNumbers);
	}

	private void addConnections(Profile profile, Collection<Connection> connections) {
		for(Connection conn : connections) {
			profile.addConnection(conn);
		}
	}
	/**
	 * Any FormulaException here, including from the app enum, turns into null instead of failing
	 * the profile.
	 */
	private OpenExternalAppAction parseOpenAppAction(d action) {
		try {
			OpenExternalAppAction.ExternalApp app = parseEnum(OpenExternalAppAction.ExternalApp.class, action.i("app"));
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
	private LocalizedString parseLocalizedText(d config, String key) throws FormulaException {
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
	 * Pages carry no "type" key, so having one means a different component was passed.
	 */
	private PageLayout parsePage(d jpage) throws FormulaException {
		String id = jpage.i("id");
		if (jpage.j("type"))
			throw new FormulaException("page expected: " + jpage.b("type"));
		String name = jpage.w("name");
		// An absent or empty name falls back to "Seite" when the default language is German, and
		// to "Page" otherwise.
		if (name == null || name.isEmpty())
			name = defaultLanguage==Language.GERMAN? "Seite" : "Page";
		LayoutComponent component = parseComponent(jpage.g("component"));
		PageLayout.PageConstraints constraints = new PageLayout.PageConstraints();
		applyMargins(jpage.u("margins"), constraints);
		return new PageLayout(id, name, component, constraints);
	}
	/**
	 * Both ends are closed even when a read or write fails. read returns -1 at end of input, which
	 * ends the loop.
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
	 * Each entry maps a screen layout to a page number. A later entry for an equal layout
	 * overwrites an earlier one.
	 */
	private Map<EnumPair, Integer> parsePageNumbers(d action) throws FormulaException {
		HashMap<EnumPair, Integer> pageNumbers = new HashMap<>();
		b mapping = action.f("pageNumberMap");
		for (int i=0; i<mapping.e(); ++i) {
			d numbers = mapping.c(i);
			d layout = numbers.g("layout");
			EnumPair key = parseLayout(layout);
			int page = numbers.e("page");
			pageNumbers.put(key, page);
		}
		return pageNumbers;
	}
	private Datapoint findAddress(String addrId) throws FormulaException {
		Datapoint addr = addresses.get(addrId);
		if (addr == null)
			throw new FormulaException("No such address: " + addrId);
		return addr;
	}
	private HashMap<String, PageLayout> parsePages(b jpages) throws FormulaException {
		HashMap<String, PageLayout> pages = new HashMap<>();
		final int n = jpages.e();
		for (int i=0; i<n; ++i) {
			d jpage = jpages.c(i);
			PageLayout page = parsePage(jpage);
			if (pages.put(page.getId(), page) != null) {
				throw new FormulaException("Duplicate page id " + page.getId());
			}
		}
		return pages;
	}
	/**
	 * Names must be non-empty and unique across all addresses, not just per connection. The linear
	 * scan makes loading n addresses O(n²).
	 */
	private String parseAddressName(d addr) throws FormulaException {
		String name = addr.i("name");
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
	 * Parameter values are read as strings, in the order given by json.l().
	 */
	private Map<String, String> parseParameters(d action) {
		HashMap<String, String> map = new HashMap<>();
		d json= action.u("parameters");
		if (json == null)
			return map;
		b names = json.l();
		for (int i=0; names!=null && i<names.e(); ++i) {
			String key = names.d(i);
			String value = json.i(key);
			map.put(key, value);
		}
		return map;
	}
	private Connection findConnection(String connId) throws FormulaException {
		Connection conn = connections.get(connId);
		if (conn == null)
			throw new FormulaException("No such connection: " + connId);
		return conn;
	}
	/**
	 * Zero is accepted, and only negative pauses are rejected.
	 */
	private ActionList.PauseAction parsePauseAction(d jact) throws FormulaException {
		int pause = jact.e("pause");
		if (pause < 0)
			throw new FormulaException("delay < 0: " + pause);
		return new ActionList.PauseAction(pause);
	}
	private ControlConfig findControl(String controlId) throws FormulaException {
		ControlConfig ctrl = controls.get(controlId);
		if (ctrl == null)
			throw new FormulaException("No such control: " + controlId);
		return ctrl;
	}

	/**
	 * Order matters. Each section resolves ids from the one before it: connections, then
	 * addresses, then controls, then pages, then rooms, then sections and the default room. Moving
	 * a load step earlier makes its id lookups fail with "No such ..." errors.
	 */
	private Profile parseProfile(d root, ProfileSettings settings) throws FormulaException, c {
		// defaultLanguage is set before any text is parsed, since every label parse and page-name
		// fallback reads it.
		String defaultLang = root.i("defaultLanguage");
		this.defaultLanguage = Language.fromCode(defaultLang);
		if (defaultLanguage == null)
			throw new FormulaException("no such default language: " + defaultLang);
		// This must run before the first parseText call, because collectLanguages adds to this
		// set. Resetting it here keeps languages from a previous parse out of this profile.
		this.languages = EnumSet.noneOf(Language.class);
		String id = root.i("id");
		LocalizedString name = parseText(root, "label");
		Profile profile = new Profile(id, name, settings, resources);

		HashSet<EnumPair> layouts = parseLayouts(root.t("layoutConfigurations"));
		addLayouts(profile, layouts);
		connections = loadConnections(root.f("connections"));
		// Addresses need the connection map, and their names are checked against addresses already
		// loaded.
		loadAddresses(root.f("addresses"));
		// Controls compile expressions against addresses.keySet() and resolve write targets
		// through findAddress, so addresses must be fully loaded first.
		loadControls(root.f("controls"));
		// Pages refer to controls by id through parseComponentControl.
		pages = parsePages(root.f("pages"));
		// Room layouts refer to pages by id through findPage.
		rooms = parseRooms(root.f("rooms"));

		addAddresses(profile, addresses.values());
		addConnections(profile, connections.values());
		addControls(profile, controls.values());
		// Sections and the default room refer to rooms, so they come after parseRooms.
		loadSections(profile, root.f("sections"));
		profile.setWelcomeMessage(parseLocalizedText(root, "welcomeMessage"));
		profile.setShortWelcomeMessage(parseLocalizedText(root, "shortWelcomeMessage"));
		profile.setTags(parseStringSet(root.t("allowedThemes")));
		profile.setSheetType(parseEnum(SheetType.class, root.i("navigationMode")));
		if (root.j("defaultTheme"))
			profile.setRenderMode(parseEnum(WoodFinish.class, root.i("defaultTheme")));
		String defaultRoomId = root.x("defaultRoomId", null);
		if (defaultRoomId != null)
			profile.setDefaultRoom(findRoom(defaultRoomId));
		profile.setUseActiveHighlightColor(root.o("useActiveHighlightColor"));
		profile.setActiveHighlightColor(root.j("activeHighlightColor") ? root.e("activeHighlightColor") : null);
		profile.setUseInactiveHighlightColor(root.o("useInactiveHighlightColor"));
		profile.setInactiveHighlightColor(root.j("inactiveHighlightColor") ? root.e("inactiveHighlightColor") : null);
		// This collects every language seen in any parsed text. It must stay the last text-related
		// step, or languages parsed after it are not recorded.
		settings.setRules(languages);
		return profile;
	}
	private PageLayout findPage(String pageId) throws FormulaException {
		PageLayout page = pages.get(pageId);
		if (page == null)
			throw new FormulaException("No such page: " + pageId);
		return page;
	}
	private LocalizedString parseText(d config, String key) throws FormulaException {
		LocalizedString label = LabelJson.parseLabelGroup(config, key, defaultLanguage, resources);
		collectLanguages(label);
		return label;
	}
	private Room findRoom(String roomId) throws FormulaException {
		Room room = rooms.get(roomId);
		if (room == null)
			throw new FormulaException("No such room: " + roomId);
		return room;
	}
	private RgbConfig parseRgb(d config) throws FormulaException {
		String id = config.i("id");
		LocalizedString label = parseText(config, "label");
		Set<VariableExpr> variables = RgbConfig.VARIABLES;
		ActionList actions = parseSliderActions(config.f("rgbSequence"), variables);
		Expr red = parseExpression(config.i("redExpression"));
		Expr green = parseExpression(config.i("greenExpression"));
		Expr blue = parseExpression(config.i("blueExpression"));
		int sendInterval = config.e("sliderSendInterval");
		ActionList switchSequence = parseSwitchActions(config.f("switchSequence"), variables);
		Expr switchExpression = parseExpression(config.i("switchExpression"));
		boolean colorDisplay = config.p("showColorIndicator", true);
		boolean colorPresets = config.p("showColorPresets", true);
		return new RgbConfig(id, label, actions, red, green, blue, sendInterval, switchSequence, switchExpression, colorDisplay, colorPresets);
	}

	private Room parseRoom(d room) throws FormulaException {
		String id = room.i("id");
		LocalizedString label = parseText(room, "label");
		RoomIcon icon = parseEnum(RoomIcon.class, room.i("symbol"));
		String pin = room.x("pin", null);
		Room result = new Room(id, label, icon, pin);
		result.setFingerprintUnlock(room.o("fingerprintUnlock"));
		ArrayList<RoomLayout> appearances = result.getLayouts();
		b jappearances = room.f("layouts");
		final int n = jappearances.e();
		for (int i=0; i<n; ++i) {
			d jlayout = jappearances.c(i);
			RoomLayout layout = parseLayoutEntry(jlayout);
			appearances.add(layout);
		}
		return result;
	}
	/**
	 * The value is narrowed from double to float, so a magnitude beyond float range becomes
	 * infinity.
	 */
	private float readFloat(d config, String key, float def) {
		return config.j(key)? (float) config.d(key) : def;
	}
	private RoomLayout parseLayoutEntry(d jlayout) throws FormulaException {
		ScreenType screen = parseEnum(ScreenType.class, jlayout.g("compatibility").i("displaySize"));
		Orientation orientation = parseEnum(Orientation.class, jlayout.g("compatibility").i("orientation"));
		RoomLayout layout = new RoomLayout(new EnumPair(screen, orientation));
		ArrayList<PageLayout> widgets = layout.getWidgets();
		b jwidgets = jlayout.f("pageIds");
		final int n2 = jwidgets.e();
		for (int i=0; i<n2; ++i) {
			String pageId = jwidgets.d(i);
			PageLayout widget = findPage(pageId);
			widgets.add(widget);
		}
		return layout;
	}
	private HashMap<String, Room> parseRooms(b jrooms) throws FormulaException {
		HashMap<String, Room> rooms = new HashMap<>();
		final int n = jrooms.e();
		for (int i=0; i<n; ++i) {
			d jroom = jrooms.c(i);
			Room room = parseRoom(jroom);
			if (rooms.put(room.getId(), room) != null) {
				throw new FormulaException("Duplicate room id " + room.getId());
			}
		}
		return rooms;
	}
	/**
	 * Exceptions of type c are rethrown as FormulaException, so parse declares only
	 * FormulaException and IOException.
	 */
	private Profile parseProfileString(String profileJson) throws FormulaException {
		try {
			d root = new d(profileJson);
			return parseProfileRoot(root);
		} catch (c e) {
			throw new FormulaException(e);
		}
	}
	private SceneButtonConfig parseSceneButton(d button) throws FormulaException {
		String id = button.i("id");
		LocalizedString label = parseText(button, "label");
		SceneButtonConfig result = new SceneButtonConfig(id, label);
		result.setTargetControlIds(parseStringSetOrEmpty(button.t("targetControlIds")));
		result.setScene(parseSceneMap(button.u("scene")));
		return result;
	}
	private Profile parseProfileRoot(d root) throws FormulaException, c {
		d meta = root.g("meta");
		ProfileSettings settings = parseMeta(meta);
		d profile = root.g("profile");
		return parseProfile(profile , settings);
	}
	/**
	 * Returns null, not an empty map, when there is no scene object. Target ids, in contrast, fall
	 * back to an empty set.
	 */
	private Map<String, String> parseSceneMap(d scene) {
		if (scene == null) return null;
		HashMap<String, String> result = new HashMap<>();
		for (Iterator<String> it = scene.k(); it.hasNext();) {
			String controlId = it.next();
			result.put(controlId, scene.i(controlId));
		}
		return result;
	}

	/**
	 * The connection must already be loaded. Its type decides which Datapoint subclass is built
	 * and which extra fields are read.
	 */
	private Datapoint parseAddress(d addr) throws FormulaException {
		String addrId = addr.i("id");
		String name = parseAddressName(addr);
		int refresh = addr.r("refreshInterval");
		String connId = addr.i("connectionId");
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
			DatapointType knxDataType = parseDataType(addr.i("type"));
			GroupAddress readAddress = parseOptionalGroupAddress(addr, "readAddress");
			GroupAddress writeAddress = parseOptionalGroupAddress(addr, "writeAddress");
			// Either KNX group address may be absent, but not both. A malformed address string is
			// rethrown as FormulaException.
			if (readAddress == null && writeAddress == null)
				throw new FormulaException("KNX address is missing both read and write addresses: " +addr);
			result = new KnxAddress(addrId, (KnxListAddress) connection, knxDataType, name, readAddress, writeAddress);
			break;
		case SONOS:
			String commandTypeName = addr.w("commandType");
			// An empty commandType is the older layout, where "type" names the command and the
			// value type is VOID. Otherwise "type" names the value type.
			if (commandTypeName.isEmpty()) {
				PlaybackCommand command = parseEnum(PlaybackCommand.class, addr.i("type"));
				result = new CommandDatapoint(addrId, (SonosAddress) connection, name, command, CommandDatapoint.CommandValueType.VOID);
			} else {
				PlaybackCommand command = parseEnum(PlaybackCommand.class, commandTypeName);
				CommandDatapoint.CommandValueType valueType = parseEnum(CommandDatapoint.CommandValueType.class, addr.i("type"));
				result = new CommandDatapoint(addrId, (SonosAddress) connection, name, command, valueType);
			}
			break;
	case JS:
			boolean canRead = addr.c("canRead");
			boolean canWrite = addr.c("canWrite");
			String propertyName = addr.i("propertyName");
			String valueTypeValue = addr.w("type");
			// An empty type defaults to STRING.
			if (valueTypeValue.isEmpty())
				valueTypeValue = JavascriptAddress.ValueType.STRING.name();
			JavascriptAddress.ValueType valueType = parseEnum(JavascriptAddress.ValueType.class, valueTypeValue);
			JavascriptAddress javascriptAddress = new JavascriptAddress(addrId, (JavascriptDriverAddress) connection, name, propertyName, valueType, canRead, canWrite);
			javascriptAddress.setStringValue(addr.w("iconName"));
			javascriptAddress.setIntValue(addr.s("iconId", -1));
			javascriptAddress.setDoubleValue(addr.q("rangeFrom", -1));
			javascriptAddress.setDoubleLevel(addr.q("rangeTo", -1));
			result = javascriptAddress;
			break;
	default:
			throw new IllegalStateException("Unhandled connection type: " + connection.getType());
		}
		result.setRefreshInterval(refresh);
		return result;
	}
	/**
	 * With null input, the result is the immutable Collections.emptySet(), so callers must not add
	 * to it. Otherwise a new HashSet is returned.
	 */
	private Set<String> parseStringSetOrEmpty(b ids) {
		if (ids == null)
			return Collections.emptySet();
		HashSet<String> idSet = new HashSet<>();
		final int n = ids.e();
		for (int i=0; i<n; ++i) {
			String id = ids.d(i);
			idSet.add(id);
		}
		return idSet;
	}
	private ListAddress.ListEntry parseKnxAddressEntry(d addr) {
		String ipAddress = addr.i("address");
		int port = addr.e("port");
		return new ListAddress.ListEntry(ipAddress, port);
	}
	private Section parseSection(d jsection) throws FormulaException {
		String id = jsection.i("id");
		LocalizedString name = parseText(jsection, "label");
		Section section = new Section(id, name);
		ArrayList<Room> rooms = section.getRooms();
		b jrooms = jsection.f("roomIds");
		final int n = jrooms.e();
		for (int i=0; i<n; ++i) {
			String roomId = jrooms.d(i);
			Room room = findRoom(roomId);
			rooms.add(room);
		}
		return section;
	}
	private void loadAddresses(b jaddresses) throws FormulaException {
		addresses = new HashMap<>();
		final int n = jaddresses.e();
		for (int i=0; i<n; ++i) {
			d jaddr = jaddresses.c(i);
			Datapoint addr = parseAddress(jaddr);
			// Applied to every address after parsing and before it is registered under its id.
			PathSanitizer.sanitize(addr);
			if (addresses.put(addr.getId(), addr) != null) {
				throw new FormulaException("Duplicate address id " + addr.getId());
			}
		}
	}
	/**
	 * A room may belong to at most one section, while a room in no section is allowed. A section
	 * is added only after its room and id checks pass.
	 */
	private void loadSections(Profile profile, b jsections) throws FormulaException {
		ArrayList<Section> sections = profile.getSections();
		HashSet<String> assignedRooms = new HashSet<>();
		HashSet<String> usedSectionIds = new HashSet<>();
		final int n = jsections.e();
		for (int i=0; i<n; ++i) {
			d jsection = jsections.c(i);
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
	private BlindsConfig parseBlinds(d control) throws FormulaException {
		String id = control.i("id");
		LocalizedString label = parseText(control, "label");
		boolean showSingleButton = useSingleLabel(control);
		ControlIcon symbols = parseEnum(ControlIcon.class, control.i("symbols"));
		LocalizedString down = parseLocalizedText(control, "downLabel");
		ActionList down1 = parseActionsNoVariables(control.f("downClickSequence"));
		ActionList down2 = parseActionsNoVariables(control.f("downLongPressSequence"));
		LocalizedString up = parseLocalizedText(control, "upLabel");
		ActionList up1 = parseActionsNoVariables(control.f("upClickSequence"));
		ActionList up2 = parseActionsNoVariables(control.f("upLongPressSequence"));
		return new BlindsConfig(id, label, showSingleButton, symbols, down, down1, down2, up, up1, up2);
	}
	private SipCallConfig parseSip(d control) throws FormulaException {
		String id = control.i("id");
		LocalizedString label = parseText(control, "label");
		SipEndpoint local = parseLocalSip(control.g("localSipProfile"));
		SipEndpoint peer = parseSipProfile(control.g("peerSipProfile"), true);
		String dtmfTones = control.i("dtmfTones");
		return new SipCallConfig(id, label, local, peer, dtmfTones);
	}
	private ButtonConfig parseButton(d button) throws FormulaException {
		String id = button.i("id");
		LocalizedString label = parseText(button, "label");
		ActionList releaseButtonSequence;
		ActionList pressButtonSequence;
		// Before format version 4, a button has one sequence, which becomes the release sequence,
		// and the press sequence is null.
		if (version < 4) {
			releaseButtonSequence = parseActionsNoVariables(button.f("buttonSequence"));
			pressButtonSequence = null;
		} else {
			releaseButtonSequence = parseActionsNoVariables(button.f("releaseButtonSequence"));
			pressButtonSequence = parseActionsNoVariables(button.f("pressButtonSequence"));
		}
		return new ButtonConfig(id, label, releaseButtonSequence, pressButtonSequence);
	}
	private SipEndpoint parseLocalSip(d jsip) throws FormulaException {
		return parseSipProfile(jsip, false);
	}
	private ActionList parseActionsNoVariables(b jactions) throws FormulaException {
		Set<VariableExpr> NO_VARIABLES = Collections.emptySet();
		return parseActions(jactions, NO_VARIABLES);
	}
	/**
	 * With useDefaults, used for the peer, user, password and domain may be absent and stay null.
	 * The local profile reads them with i.
	 */
	private SipEndpoint parseSipProfile(d jobject, boolean useDefaults) throws FormulaException {
		String user = useDefaults? jobject.x("userName", null) : jobject.i("userName");
		String password = useDefaults? jobject.x("password", null) : jobject.i("password");
		String authUser = jobject.x("authUserName", null);
		String domain = useDefaults? jobject.x("sipDomain", null) : jobject.i("sipDomain");
		// 5060 is the standard SIP port. The transport defaults to UDP.
		int port = jobject.s("port", 5060);
		SipEndpoint.SipTransport protocol = parseEnum(SipEndpoint.SipTransport.class, jobject.x("protocol", SipEndpoint.SipTransport.UDP.name()));
		String proxyAddress = jobject.x("proxyAddress", null);
		boolean keepAlive = jobject.p("sendKeepAlive", false);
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

	private Connection parseConnection(d jconnection) throws FormulaException, c {
		String id = jconnection.i("id");
		String name = jconnection.i("name");
		Connection.ConnectionType connType = parseEnum(Connection.ConnectionType.class, jconnection.i("protocol"));
		switch (connType) {
		case HTTP: return parseHttpConnection(jconnection, id, name);
		case IR: return parseIrConnection(jconnection, id, name);
		case KNX: return parseKnxConnection(jconnection, id, name);
		case SONOS: return parseSonosConnection(jconnection, id, name);
		case JS: return parseJsConnection(jconnection, id, name);
		default: throw new IllegalStateException();
		}
	}
	
	private SliderConfig parseSlider(d control) throws FormulaException {
		String id = control.i("id");
		LocalizedString label = parseText(control, "label");
		Set<VariableExpr> variables = SliderConfig.VARIABLES;
		ControlIcon symbols = parseEnum(ControlIcon.class, control.i("symbols"));
		ActionList actions = parseSliderActions(control.f("sliderSequence"), variables);
		Expr expression = parseExpression(control.i("sliderExpression"));
		int sendInterval = control.e("sliderSendInterval");
		return new SliderConfig(id, label, symbols, actions, expression, sendInterval);
	}
	/**
	 * Connection ids must be unique. A duplicate aborts the parse.
	 */
	private HashMap<String, Connection> loadConnections(b jconnections) throws FormulaException, c {
		HashMap<String, Connection> connections = new HashMap<>();
		final int n = jconnections.e();
		for (int i=0; i<n; ++i) {
			d jconnection = jconnections.c(i);
			Connection connection = parseConnection(jconnection);
			if (connections.put(connection.getId(), connection) != null) {
				throw new FormulaException("Duplicate connection id " + connection.getId());
			}
		}
		return connections;
	}
	private ActionList parseSliderActions(b jactions, Set<VariableExpr> variables) throws FormulaException {
		return parseActions(jactions, variables);
	}

	/**
	 * The note is applied after type-specific parsing, so every control type gets it.
	 */
	private ControlConfig parseControl(d jctrl) throws FormulaException {
		ControlConfig ctrl = parseControlByType(jctrl);
		ctrl.setNote(jctrl.w("note"));
		return ctrl;
	}
	private SliderSwitchConfig parseSliderSwitch(d jcontrol) throws FormulaException {
		String id = jcontrol.i("id");
		LocalizedString label = parseText(jcontrol, "label");
		Set<VariableExpr> sliderVars = SliderSwitchConfig.VARIABLES;
		ControlIcon symbols = parseEnum(ControlIcon.class, jcontrol.i("symbols"));
		ActionList sliderActions = parseSliderActions(jcontrol.f("sliderSequence"), sliderVars);
		Expr sliderExpr = parseExpression(jcontrol.i("sliderExpression"));
		int sendInterval = jcontrol.e("sliderSendInterval");
		ActionList switchActions = parseSwitchActions(jcontrol.f("switchSequence"), sliderVars);
		Expr switchExpr = parseExpression(jcontrol.i("switchExpression"));
		SliderSwitchConfig sliderSwitch = new SliderSwitchConfig(id, label, symbols, sliderActions, sliderExpr, sendInterval, switchActions, switchExpr);
		sliderSwitch.setUseActiveHighlightColor(jcontrol.o("useActiveHighlightColor"));
		sliderSwitch.setActiveHighlightColor(jcontrol.j("activeHighlightColor") ? jcontrol.e("activeHighlightColor") : null);
		sliderSwitch.setUseInactiveHighlightColor(jcontrol.o("useInactiveHighlightColor"));
		sliderSwitch.setInactiveHighlightColor(jcontrol.j("inactiveHighlightColor") ? jcontrol.e("inactiveHighlightColor") : null);
		return sliderSwitch;
	}
	private ControlComponent parseComponentControl(d jcomponent) throws FormulaException {
		ControlConfig ctrl = findControl(jcomponent.i("controlId"));
		LocalizedString label = parseLocalizedText(jcomponent, "label");
		return new ControlComponent(ctrl , label);
	}
	private SnapperConfig parseSnapper(d jcontrol) throws FormulaException {
		String id = jcontrol.i("id");
		LocalizedString label = parseText(jcontrol, "label");
		ControlIcon symbols = parseEnum(ControlIcon.class, jcontrol.i("symbols"));
		ActionList sliderUpSequence = parseActionsNoVariables(jcontrol.f("snapperPositiveSequence"));
		ActionList sliderDownSequence = parseActionsNoVariables(jcontrol.f("snapperNegativeSequence"));
		int sendInterval = readSendInterval(jcontrol, "snapperSendInterval");
		return new SnapperConfig(id, label, symbols, sliderUpSequence, sliderDownSequence, sendInterval);
	}
	/**
	 * Reads the whole stream as UTF-8, whatever the platform default charset is. copyStream closes
	 * the InputStreamReader, and that closes the caller's stream, so `is` is closed once this
	 * returns or throws.
	 */
	public Profile parse(InputStream is) throws FormulaException, IOException {
		Reader reader = new InputStreamReader(is, utf8);
		StringWriter writer = new StringWriter();
		copyStream(reader, writer);
		return parseProfileString(writer.toString());
	}
}
