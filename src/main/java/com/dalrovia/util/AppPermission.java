/*
 * Pairs each Android permission the app asks for with a string resource that explains it to the
 * user, so a caller can request the permission and show its reason from one constant.
 */
package com.dalrovia.util;

public enum AppPermission
{
	/**
	 * Each constant takes the manifest permission name first and its description resource id
	 * second, so adding a permission also needs a matching string resource.
	 */
	RECORD_AUDIO(android.Manifest.permission.RECORD_AUDIO, R.string.permission_desc_record_audio),
	USE_SIP(android.Manifest.permission.USE_SIP, R.string.permission_desc_use_sip),
	WRITE_EXTERNAL_STORAGE(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_desc_write_external_storage),
	ACCESS_COARSE_LOCATION(android.Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_desc_coarse_location);

	private final String permission;
	private final int descriptionResId;

	AppPermission(String permission, int descriptionResId)
	{
		this.permission = permission;
		this.descriptionResId = descriptionResId;
	}

	public final String getPermission()
	{
		return permission;
	}

	public final int getDescriptionResId()
	{
		return descriptionResId;
	}
}
