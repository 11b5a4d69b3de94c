// Stand-in for the host platform's rule store: the tenant's deployed rules, one a line in the text
// file <tenant>.rules under the folder of the system property xp.dir (default: the working directory).
package com.dassault_systemes.derivedoutput.derivedformatmanagement.parameterization;

import com.dassault_systemes.derivedoutput.derivedformatmanagement.DerivedFormatRuleArguments;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.vplm.ParameterizationInfrastructure.IXPParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;

public class DerivedFormatManagementXPHandler {

	private final Path _file;
	private final List<IXPParameter> _deployed = new ArrayList<>();
	private final List<IXPParameter> _toBeAdded = new ArrayList<>();
	private final List<IXPParameter> _toBeDeleted = new ArrayList<>();

	public DerivedFormatManagementXPHandler(Context context) throws IOException {
		_file = Path.of(System.getProperty("xp.dir", "."), context.getTenant() + ".rules");
		if (Files.exists(_file)) {
			for (String line : Files.readAllLines(_file)) {
				if (!line.isEmpty()) {
					DerivedFormatRuleArguments rule = new DerivedFormatRuleArguments();
					// Every field is kept as written, so an empty type stays empty.
					rule.setArguments(line.split("\\|", -1));
					_deployed.add(rule);
				}
			}
		}
	}

	public IXPParameter[] getParameters() {
		return _deployed.toArray(new IXPParameter[0]);
	}

	public int setToBeDeleted(IXPParameter[] rules) {
		_toBeDeleted.addAll(Arrays.asList(rules));
		return 0;
	}

	// Refuses, and stages nothing, where a rule has an empty category, source or target.
	public int store(IXPParameter[] rules) {
		for (IXPParameter parameter : rules) {
			DerivedFormatRuleArguments rule = (DerivedFormatRuleArguments) parameter;
			if (UIUtil.isNullOrEmpty(rule.getCategory()) || UIUtil.isNullOrEmpty(rule.getSource())
					|| UIUtil.isNullOrEmpty(rule.getTarget())) {
				return 1;
			}
		}
		_toBeAdded.addAll(Arrays.asList(rules));
		return 0;
	}

	// Adds the staged rules, then removes the staged deletions, matched as the same objects.
	public int deploy() {
		List<IXPParameter> rules = new ArrayList<>(_deployed);
		rules.addAll(_toBeAdded);
		rules.removeIf(_toBeDeleted::contains);
		List<String> lines = new ArrayList<>();
		for (IXPParameter rule : rules) {
			lines.add(rule.toString());
		}
		try {
			Files.write(_file, lines);
		} catch (IOException e) {
			return 1;
		}
		return 0;
	}
}
