// Stand-in for the host platform's derived format helper: computes a rule's output stream id.
package com.dassault_systemes.derivedoutput.derivedformatmanagement;

import java.util.HashMap;
import java.util.Map;

public class DerivedFormatMgtUtils {

	// The target, followed by "_" and the ApplicationProtocol parameter's protocol without its
	// edition where there is one: AP242E1 gives STEP_AP242.
	public static Map<String, String> computeStreamID(String category, String source, String target,
			String inputStreamId, String inputAccessType, Map<String, String> parameters) {
		String protocol = parameters.get("ApplicationProtocol");
		String outputStreamId = protocol == null || protocol.isEmpty() ? target
				: target + "_" + protocol.replaceAll("E\\d+$", "");
		Map<String, String> streamIds = new HashMap<>();
		streamIds.put("outputStreamId", outputStreamId);
		return streamIds;
	}
}
