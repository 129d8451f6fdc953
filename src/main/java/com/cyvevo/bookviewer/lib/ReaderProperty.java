/*
 * Exposes one engine property to the theme property model: the key is the qualified name, the type
 * comes from the flags, and the value and description are read from the current JNI wrapper on
 * every call, so they follow the engine's state at that moment.
 */
package com.cyvevo.bookviewer.lib;

import com.cyvevo.bookviewer.ReaderContext;

import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;
import net.lanlelin.ui.theme.model.PropertyType;

/**
 * An engine property by its qualified name. The low byte of the flags is the PropertyType ordinal
 * the engine reports.
 */
public final class ReaderProperty implements IPropertyInfo {
	public final String qname;
	public final int flags;

	public ReaderProperty(String qname, int flags) {
		this.qname = qname;
		this.flags = flags;
	}

	@Override
	public String getKey() {
		return qname;
	}

	@Override
	public IPropertyProvider getProvider() {
		return ReaderContext.getJniWrapper();
	}

	@Override
	public PropertyType getType() {
		PropertyType[] types = PropertyType.values();
		int ord = flags & 0xff;
		// Ordinals past the end of PropertyType fall back to Str instead of throwing.
		return ord < types.length ? types[ord] : PropertyType.Str;
	}

	@Override
	public String getValue() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		// With no wrapper yet, the value reads as an empty string, and the description below as
		// {}.
		return jdev == null ? "" : jdev.getPropertyValue(qname);
	}

	@Override
	public String getDescription() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		return jdev == null ? "{}" : jdev.describeProperty(qname);
	}

	@Override
	public String toString() {
		return qname;
	}
}
