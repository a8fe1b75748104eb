/*
 * The kinds of settings row. Only Boolean rows get the check-box layout.
 */
package com.evrafen.noteme.lib;

public enum SettingsListItemType {
	Text, Password, List, Boolean
}
