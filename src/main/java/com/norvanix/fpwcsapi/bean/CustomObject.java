/*
 * Wraps a string-keyed map of loosely typed values and reads them back through typed getters that
 * fall back to a caller-supplied default. Each getter looks up the key and returns the stored
 * value only when it is an instance of the requested type. Nested maps are wrapped in a new
 * CustomObject that holds that same inner map rather than a copy.
 */
package com.norvanix.fpwcsapi.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomObject {

	private Map<String, Object> custom = new HashMap<String, Object>();

	public CustomObject() {
	}

	/**
	 * Keeps the given map itself, so later setCustom or removeCustom calls also change the
	 * caller's map; passing null makes every getter throw a NullPointerException.
	 */
	public CustomObject(Map<String, Object> custom) {
		this.custom = custom;
	}

    /**
     * @param key          custom name
     * @param defaultValue -
     * @return value by key
     */
    public List getCustomAsList(final String key,
                                final List defaultValue) {
        List customAsList = defaultValue;
        final Object object = custom.get(key);
        // A missing key or a value of another type yields defaultValue; for example, a String
        // stored under this key returns the default list.
        if (object != null && object instanceof List) {
            customAsList = (List) object;
        }
        return customAsList;
    }

    public CustomObject getCustomAsContext(final String key,
                                           final CustomObject defaultValue) {
        CustomObject customAsContext = defaultValue;
        final Object object = custom.get(key);
        if (object != null && object instanceof Map) {
            customAsContext = new CustomObject((Map) object);
        }
        return customAsContext;
    }


	public String getCustomAsString(final String key,
									final String defaultValue) {
		String customAsString = defaultValue;
		final Object object = custom.get(key);
		if (object != null && object instanceof String) {
			customAsString = (String) object;
		}
		return customAsString;
	}

	public Integer getCustomAsInteger(final String key,
									  final Integer defaultValue) {
		Integer customAsInteger = defaultValue;
		final Object object = custom.get(key);
		// Only an exact Integer matches: a stored Long 5 or Double 5.0 returns defaultValue.
		if (object != null && object instanceof Integer) {
			customAsInteger = (Integer) object;
		}
		return customAsInteger;
	}

	public Double getCustomAsNumber(final String key,
									final Double defaultValue) {
		Double customAsNumber = defaultValue;
		final Object object = custom.get(key);
		// Only a Double counts as a number here, so a stored Integer 3 returns defaultValue rather
		// than 3.0.
		if (object != null && object instanceof Double) {
			customAsNumber = (Double) object;
		}
		return customAsNumber;
	}

	public Boolean getCustomAsBoolean(final String key,
									  final Boolean defaultValue) {
		Boolean customAsBoolean = defaultValue;
		final Object object = custom.get(key);
		if (object != null && object instanceof Boolean) {
			customAsBoolean = (Boolean) object;
		}
		return customAsBoolean;
	}

	/**
	 * Returns the live map, so changes made through it are seen by this object.
	 */
	public Map<String, Object> getCustom() {
		return custom;
	}

	public void setCustom(final String key,
						  final Object object) {
		this.custom.put(key, object);
	}

	public void removeCustom(final String key) {
		if (custom.containsKey(key)) {
			custom.remove(key);
		}
	}

	@Override
	public String toString() {
		return "CustomObject{" +
				"custom=" + custom +
				'}';
	}
}
