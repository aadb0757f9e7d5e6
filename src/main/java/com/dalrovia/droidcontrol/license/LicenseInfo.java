/*
 * Holds what a license grants: connection counts, control counts, profile and scheduler limits and
 * feature switches, plus sales-partner contact data, an installation id and an app version code.
 * getInstance lazily builds one shared default of type BASIC. Other code compares licenses against
 * that default with equals to tell it from an installed license. equals looks only at the type,
 * limits and switches, while toString prints everything except the type. Setters, most of them
 * package-private, let code in this package fill an instance field by field.
 */
package com.dalrovia.droidcontrol.license;

public class LicenseInfo {

	/**
	 * Package-private so same-package code can read it directly; null until set.
	 */
	LicenseType licenseType;

	/* general info */
	private int appVersionCode = -1;
	/**
	 * Contact defaults that stay unless a setter replaces them; they take no part in equals.
	 */
	private String salesPartnerName = "Vendor helpdesk";
	private String salesPartnerEmail = "helpdesk@vendor.example";
	private String salesPartnerPhone = "+1 555 0100";
	private String installationId = null;

	/* connections */
	int numberOfKnxConnections = 9999;
	int numberOfIrConnections = 9999;
	int numberOfHttpConnections = 9999;
	int numberOfDmxConnections = 9999;
	int numberOfSonosConnections = 0;
	int numberOfConnections = 9999;

	/* controls */
	int numberOfSceneControls = 1;
	int numberOfSipControls = 0;
	int numberOfRgbControls = 0;
	int numberOfSqueezeBoxControls = 0;
	int numberOfIpCameras = 1;
	int numberOfStandardControls = 6;
	/**
	 * On the free-version default getInstance lowers this to 1 and leaves numberOfStandardControls
	 * at 6.
	 */
	int numberOfControls = 6;
	int numberOfMultimediaButtons = 2;
	int numberOfProfiles = 1;
	int numberOfPinAreas = 9999;
	boolean useLogoImage = true;
	boolean useHotelMode = true;
	boolean useRemote = false;
	boolean useScheduler = true;
	boolean useCustomJavascriptCode = false;
	boolean useSolarConditions = false;

	/* scheduler */
	private int schedulerNumberOfProfiles = 1;
	int schedulerNumberOfRulesPerProfile = 1;

	/**
	 * Assigned only inside getInstance, so once created it is never replaced.
	 */
	private static LicenseInfo instance;

	/**
	 * Protected: only same-package code and subclasses can create instances.
	 */
	protected LicenseInfo() {
	}

	/**
	 * Only the first call's argument matters: freeVersion true sets numberOfControls to 1 on the
	 * shared object, and every later call returns that same object. For example, getInstance(true)
	 * followed by getInstance(false) gives 1 both times. Setters called on the returned object
	 * change the default for all callers.
	 */
	public static LicenseInfo getInstance(boolean freeVersion) {
		if (LicenseInfo.instance == null) {
			LicenseInfo.instance = new LicenseInfo();
			// BASIC is then the type that equals requires of any license matching the default.
			instance.setLicenseType(LicenseType.BASIC);
			if (freeVersion) {
				instance.setNumberOfControls(1);
			}
			LicenseInfo.instance.setAppVersionCode(300);
		}
		return LicenseInfo.instance;
	}

	void setSalesPartnerEmail(String salesPartnerEmail) {
		this.salesPartnerEmail = salesPartnerEmail;
	}

	void setSalesPartnerName(String salesPartnerName) {
		this.salesPartnerName = salesPartnerName;
	}

	void setSalesPartnerPhone(String salesPartnerPhone) {
		this.salesPartnerPhone = salesPartnerPhone;
	}

	void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	void setAppVersionCode(int appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	/**
	 * Public, unlike most setters; on the shared default it changes the type every comparison
	 * against it expects.
	 */
	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	void setNumberOfConnections(int numberOfConnections) {
		this.numberOfConnections = numberOfConnections;
	}

	void setNumberOfDmxConnections(int numberOfDmxConnections) {
		this.numberOfDmxConnections = numberOfDmxConnections;
	}

	void setNumberOfHttpConnections(int numberOfHttpConnections) {
		this.numberOfHttpConnections = numberOfHttpConnections;
	}

	void setNumberOfIrConnections(int numberOfIrConnections) {
		this.numberOfIrConnections = numberOfIrConnections;
	}

	void setNumberOfKnxConnections(int numberOfKnxConnections) {
		this.numberOfKnxConnections = numberOfKnxConnections;
	}

	void setNumberOfSonosConnections(int numberOfSonosConnections) {
		this.numberOfSonosConnections = numberOfSonosConnections;
	}

	void setNumberOfControls(int numberOfControls) {
		this.numberOfControls = numberOfControls;
	}

	void setNumberOfSceneControls(int numberOfSceneControls) {
		this.numberOfSceneControls = numberOfSceneControls;
	}

	void setNumberOfReservedControls(int numberOfReservedControls) {
	}

	void setNumberOfSipControls(int numberOfSipControls) {
		this.numberOfSipControls = numberOfSipControls;
	}

	void setNumberOfRgbControls(int numberOfRgbControls) {
		this.numberOfRgbControls = numberOfRgbControls;
	}

	void setNumberOfSqueezeBoxControls(int numberOfSqueezeBoxControls) {
		this.numberOfSqueezeBoxControls = numberOfSqueezeBoxControls;
	}

	void setNumberOfIpCameras(int numberOfIpCameras) {
		this.numberOfIpCameras = numberOfIpCameras;
	}

	void setNumberOfStandardControls(int numberOfStandardControls) {
		this.numberOfStandardControls = numberOfStandardControls;
	}

	void setNumberOfMultimediaButtons(int numberOfMultimediaButtons) {
		this.numberOfMultimediaButtons = numberOfMultimediaButtons;
	}

	void setNumberOfProfiles(int numberOfProfiles) {
		this.numberOfProfiles = numberOfProfiles;
	}

	public void setSchedulerNumberOfProfiles(int schedulerNumberOfProfiles) {
		this.schedulerNumberOfProfiles = schedulerNumberOfProfiles;
	}

	public void setSchedulerNumberOfRulesPerProfile(int schedulerNumberOfRulesPerProfile) {
		this.schedulerNumberOfRulesPerProfile = schedulerNumberOfRulesPerProfile;
	}

	void setNumberOfPinAreas(int numberOfPinAreas) {
		this.numberOfPinAreas = numberOfPinAreas;
	}

	void setUseLogoImage(boolean useLogoImage) {
		this.useLogoImage = useLogoImage;
	}

	void setUseHotelMode(boolean useHotelMode) {
		this.useHotelMode = useHotelMode;
	}

	void setUseRemote(boolean useRemote) {
		this.useRemote = useRemote;
	}

	void setUseScheduler(boolean useScheduler) {
		this.useScheduler = useScheduler;
	}

	public void setUseCustomJavascriptCode(boolean useCustomJavascriptCode) {
		this.useCustomJavascriptCode = useCustomJavascriptCode;
	}

	public void setUseSolarConditions(boolean useSolarConditions) {
		this.useSolarConditions = useSolarConditions;
	}

	/**
	 * Package-private; the version code takes no part in equals.
	 */
	int getAppVersionCode() {
		return appVersionCode;
	}

	public String getInstallationId() {
		return installationId;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public int getSchedulerNumberOfProfiles() {
		return schedulerNumberOfProfiles;
	}

	@Override
	public boolean equals(Object licenseInfo) {
		if (!(licenseInfo instanceof LicenseInfo))
			return false;

		final LicenseInfo tmp = (LicenseInfo) licenseInfo;
		return this.licenseType == tmp.licenseType
				&& this.numberOfKnxConnections == tmp.numberOfKnxConnections
				&& this.numberOfIrConnections == tmp.numberOfIrConnections && this.numberOfHttpConnections == tmp.numberOfHttpConnections
				&& this.numberOfDmxConnections == tmp.numberOfDmxConnections && this.numberOfSonosConnections == tmp.numberOfSonosConnections
				&& this.numberOfConnections == tmp.numberOfConnections
				&& this.numberOfSceneControls == tmp.numberOfSceneControls && this.numberOfSipControls == tmp.numberOfSipControls
				&& this.numberOfRgbControls == tmp.numberOfRgbControls && this.numberOfSqueezeBoxControls == tmp.numberOfSqueezeBoxControls
				&& this.numberOfIpCameras == tmp.numberOfIpCameras
				&& this.numberOfStandardControls == tmp.numberOfStandardControls && this.numberOfControls == tmp.numberOfControls
				&& this.numberOfMultimediaButtons == tmp.numberOfMultimediaButtons && this.numberOfProfiles == tmp.numberOfProfiles
				&& this.numberOfPinAreas == tmp.numberOfPinAreas && this.useLogoImage == tmp.useLogoImage
				&& this.useHotelMode == tmp.useHotelMode && this.useRemote == tmp.useRemote && this.useScheduler == tmp.useScheduler
				&& this.useCustomJavascriptCode == tmp.useCustomJavascriptCode && this.useSolarConditions == tmp.useSolarConditions
				&& this.schedulerNumberOfProfiles == tmp.schedulerNumberOfProfiles
				&& this.schedulerNumberOfRulesPerProfile == tmp.schedulerNumberOfRulesPerProfile;
	}

	public int getSchedulerNumberOfRulesPerProfile() {
		return schedulerNumberOfRulesPerProfile;
	}

	public boolean getUseSolarConditions() {
		return useSolarConditions;
	}

	@Override
	public String toString() {
		return
				"appVersionCode=" + appVersionCode +
						", salesPartnerName=" + salesPartnerName +
						", salesPartnerEmail=" + salesPartnerEmail +
						", salesPartnerPhone=" + salesPartnerPhone +
						", installationId=" + installationId +
						", numberOfKnxConnections=" + numberOfKnxConnections +
						", numberOfIrConnections=" + numberOfIrConnections +
						", numberOfHttpConnections=" + numberOfHttpConnections +
						", numberOfDmxConnections=" + numberOfDmxConnections +
						", numberOfSonosConnections=" + numberOfSonosConnections +
						", numberOfConnections=" + numberOfConnections +
						", numberOfSceneControls=" + numberOfSceneControls +
						", numberOfSipControls=" + numberOfSipControls +
						", numberOfRgbControls=" + numberOfRgbControls +
						", numberOfSqueezeBoxControls=" + numberOfSqueezeBoxControls +
						", numberOfIpCameras=" + numberOfIpCameras +
						", numberOfStandardControls=" + numberOfStandardControls +
						", numberOfControls=" + numberOfControls +
						", numberOfMultimediaButtons=" + numberOfMultimediaButtons +
						", numberOfProfiles=" + numberOfProfiles +
						", numberOfPinAreas=" + numberOfPinAreas +
						", useLogoImage=" + useLogoImage +
						", useHotelMode=" + useHotelMode +
						", useRemote=" + useRemote +
						", useCustomJavascriptCode=" + useCustomJavascriptCode +
						", useScheduler=" + useScheduler +
						", useSolarConditions=" + useSolarConditions +
						", schedulerNumberOfProfiles=" + schedulerNumberOfProfiles +
						", schedulerNumberOfRulesPerProfile=" + schedulerNumberOfRulesPerProfile;
	}
}
