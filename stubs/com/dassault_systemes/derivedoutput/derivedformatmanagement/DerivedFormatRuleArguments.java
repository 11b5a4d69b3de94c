// Stand-in for the host platform's derived format rule: the fourteen pipe-separated fields of a rule.
package com.dassault_systemes.derivedoutput.derivedformatmanagement;

import com.matrixone.vplm.ParameterizationInfrastructure.IXPParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DerivedFormatRuleArguments implements IXPParameter {

	private static final int FIELD_COUNT = 14;
	private static final int TYPE = 11;
	private static final List<String> DRAWING_SOURCES = List.of("SLDDRW", "CATDRAWING", "DRW", "IDW", "DWG");

	private String[] _arguments;

	// Fields past the array's end are blank; where the array stops before the type field, the type
	// is computed from the source.
	public void setArguments(String[] arguments) {
		_arguments = new String[FIELD_COUNT];
		for (int i = 0; i < FIELD_COUNT; i++) {
			_arguments[i] = i < arguments.length ? arguments[i] : "";
		}
		if (arguments.length <= TYPE) {
			_arguments[TYPE] = DRAWING_SOURCES.contains(getSource().toUpperCase()) ? "Drawing" : "Part";
		}
	}

	public String[] getArguments() {
		return _arguments;
	}

	public String getCategory() {
		return _arguments[0];
	}

	public String getEvent() {
		return _arguments[1];
	}

	public String getSource() {
		return _arguments[3];
	}

	public String getTarget() {
		return _arguments[4];
	}

	// The comma-separated key=value pairs of field 6.
	public Map<String, String> getParameters() {
		Map<String, String> parameters = new HashMap<>();
		for (String pair : _arguments[6].split(",")) {
			if (!pair.isEmpty()) {
				String[] keyValue = pair.split("=", 2);
				parameters.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
		}
		return parameters;
	}

	public String getConverter() {
		return _arguments[7];
	}

	public String getInputStreamId() {
		return _arguments[9];
	}

	public String getSourceType() {
		return _arguments[TYPE];
	}

	@Override
	public String toString() {
		return String.join("|", _arguments);
	}
}
