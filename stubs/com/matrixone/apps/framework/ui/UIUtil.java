// Stand-in for the host platform's UI helper: only the string check the migration calls.
package com.matrixone.apps.framework.ui;

public class UIUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
