/*
 * Turns a media button's configured remote key into a readable label by looking up one localized
 * string per key, filling in the label hook of ControlLabelFormatter. The context given at
 * construction supplies every string, so it must stay usable for as long as labels are built.
 * Custom buttons show the user's note instead when it is non-empty.
 */
package com.dalrovia.util;

import android.content.Context;

import app.control.util.ControlLabelFormatter;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.control.RemoteKey;
import kotlin.NoWhenBranchMatchedException;

/**
 * Builds descriptions of media buttons.
 */
public final class MediaButtonDescriber extends ControlLabelFormatter
{
	/**
	 * Held for the describer's lifetime and used only for getString lookups.
	 */
	private final Context context;

	public MediaButtonDescriber(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns a non-null label for every handled key or throws; it never returns null.
	 */
	@Override
	protected String mediaButtonLabel(MediaButtonConfig mediaButtonConfig)
	{
		RemoteKey mediaButtonType = mediaButtonConfig.getMediaButtonType();
		// A button with no key type cannot be labelled, so this fails with a clear message instead
		// of letting the switch throw a NullPointerException on null.
		if(mediaButtonType == null)
			throw new IllegalStateException("mediaButtonType is null");

		String description;
		switch(mediaButtonType)
		{
			case BACK: description = context.getString(R.string.media_button_description_back); break;
			case BACKWARD: description = context.getString(R.string.media_button_description_backward); break;
			case BACKWARD_SKIP: description = context.getString(R.string.media_button_description_backward_skip); break;
			// The user's note wins when present: a note of "Kitchen TV" gives "Kitchen TV", while
			// a null or empty note falls back to the generic custom string.
			case CUSTOM:
				String note = mediaButtonConfig.getNote();
				description = (note != null && note.length() > 0) ? note : context.getString(R.string.media_button_description_custom);
				break;
			case DOWN: description = context.getString(R.string.media_button_description_down); break;
			case EIGHT: description = context.getString(R.string.media_button_description_eight); break;
			case FIVE: description = context.getString(R.string.media_button_description_five); break;
			case FORWARD: description = context.getString(R.string.media_button_description_forward); break;
			case FORWARD_SKIP: description = context.getString(R.string.media_button_description_forward_skip); break;
			case FOUR: description = context.getString(R.string.media_button_description_four); break;
			case LEFT: description = context.getString(R.string.media_button_description_left); break;
			case MENU: description = context.getString(R.string.media_button_description_menu); break;
			case MUTE: description = context.getString(R.string.media_button_description_mute); break;
			case NINE: description = context.getString(R.string.media_button_description_nine); break;
			case OKAY: description = context.getString(R.string.media_button_description_ok); break;
			case ONE: description = context.getString(R.string.media_button_description_one); break;
			case PAUSE: description = context.getString(R.string.media_button_description_pause); break;
			case PLAY: description = context.getString(R.string.media_button_description_play); break;
			case POWER: description = context.getString(R.string.media_button_description_power); break;
			case RIGHT: description = context.getString(R.string.media_button_description_right); break;
			case SEVEN: description = context.getString(R.string.media_button_description_seven); break;
			case SIX: description = context.getString(R.string.media_button_description_six); break;
			case STOP: description = context.getString(R.string.media_button_description_stop); break;
			case THREE: description = context.getString(R.string.media_button_description_three); break;
			case TWO: description = context.getString(R.string.media_button_description_two); break;
			case UP: description = context.getString(R.string.media_button_description_up); break;
			case VOLUME_DOWN: description = context.getString(R.string.media_button_description_volume_down); break;
			case VOLUME_UP: description = context.getString(R.string.media_button_description_volume_up); break;
			case ZERO: description = context.getString(R.string.media_button_description_zero); break;
			// Any RemoteKey constant without a case above ends here and throws, so a new key needs
			// its own case and string resource.
			default: throw new NoWhenBranchMatchedException();
		}


		return description;
	}
}
