package com.quatetec.sabletrees.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * A lone notch, or the front or back log of a notch deepened through a 2x2 trunk.
 */
public enum NotchPart implements StringRepresentable {
	SINGLE, DEEP_FRONT, DEEP_BACK;

	@Override
	public String getSerializedName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
