/*
 * Tests drive the migration against a rule store backed by a file. Before each test, the xp.dir
 * property is pointed at a fresh temporary folder. The migrate helper writes the given rules to
 * the tenant's rules file, runs mxMain with a recording context, and reads the file back. The
 * assertions check the rewritten rules, the eight fixed rules appended after them, and the order
 * of start, commit and abort calls on the context.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DerivedFormatManagementMigrationTest {

	/**
	 * The fixed rules come after the stored ones: this one is expected at index 10 and
	 * LAST_FIXED_RULE at index 17.
	 */
	private static final String FIRST_FIXED_RULE = "SOLIDWORKS|onXCADSave||SLDDRW|UDL|false||3DEXPERIENCE|forcedactive|authoring|authoringvisu|Drawing||";
	private static final String LAST_FIXED_RULE = "3DEXPERIENCE|ondemand||CATPart|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|catiav5|Part||";
	/**
	 * This is everything after the source field. The output stream id STEP_AP242 is the target
	 * STEP plus the protocol AP242E1 with its edition E1 dropped.
	 */
	private static final String STEP_AP242 = "|STEP|false|ApplicationProtocol=AP242E1,3DAnnotations=none,UserDefinedAttributes=false,ValidationProperties=false|3DEXPERIENCE|defaultinactive|authoring|STEP_AP242|Part||";

	@TempDir
	Path _dir;

	/**
	 * JUnit makes a new test instance for each test method, so every test starts with an empty
	 * call list and commit not set to fail.
	 */
	private final RecordingContext _context = new RecordingContext();

	// Records the transaction calls that the migration makes on the host's context.
	private static class RecordingContext extends Context {

		final List<String> _calls = new ArrayList<>();
		/**
		 * When set, commit records its call and then throws, so the test can check that abort
		 * still follows.
		 */
		boolean _commitFails;

		RecordingContext() {
			// The tenant name sets the store's file, acme.rules, inside the xp.dir folder.
			super("acme");
		}

		@Override
		public void start(boolean update) {
			_calls.add("start");
			// Passing each call on to the base class keeps the base transaction flag in step with
			// the recorded calls.
			super.start(update);
		}

		@Override
		public void commit() {
			_calls.add("commit");
			if (_commitFails) {
				throw new IllegalStateException("commit refused");
			}
			super.commit();
		}

		@Override
		public void abort() {
			_calls.add("abort");
			super.abort();
		}
	}

	@BeforeEach
	void pointStoreAtTempDir() {
		// The store reads this property when it is built, so it must be set before mxMain runs.
		System.setProperty("xp.dir", _dir.toString());
	}

	private List<String> migrate(String... storedRules) throws Exception {
		Path rulesFile = _dir.resolve("acme.rules");
		// With no rules given, no file is created, so the store starts empty.
		if (storedRules.length > 0) {
			Files.write(rulesFile, List.of(storedRules));
		}
		new DerivedFormatManagementMigration_mxJPO().mxMain(_context, new String[0]);
		return Files.exists(rulesFile) ? Files.readAllLines(rulesFile) : List.of();
	}

	@Test
	void rewritesOutdatedRulesKeepsOthersAndAddsFixedRules() throws Exception {
		List<String> rules = migrate(
				"CATIAV5|ondemand||CATPart|CGR|false||3DEXPERIENCE|defaultinactive|authoring|cgr|Part||",
				"SOLIDWORKS|ondemand||SLDPRT|ExactGeometry|false|PostProcessingBatch=batch1|3DEXPERIENCE|defaultinactive|authoring|linkable|Part||",
				"CATIAV5|ondemand||CATPart|STEP|false||3DEXPERIENCE|defaultinactive|authoring|STEP|Part||",
				"3DEXPERIENCE|ondemand||CATPart|STEP|false||3DEXPERIENCE|defaultinactive|authoring|STEP|Part||",
				"CREO|ondemand||PRT|ExactGeometry|false|StreamFormat=CREO|3DEXPERIENCE|defaultinactive|authoring|linkable|Part||",
				"NX|ondemand||PRT|STEP|false|ApplicationProtocol=AP214|3DEXPERIENCE|defaultinactive|authoring|STEP|Part||",
				"SOLIDWORKS|ondemand||SLDDRW|PDF|false||3DEXPERIENCE|defaultinactive|authoring|pdf|||",
				"CATIAV5|ondemand||CATPart|XVL|false||ELYSIUM|defaultinactive|authoring|xvl|Part||",
				"INVENTOR|onXCADSave||IPT|ExactGeometry|false||3DEXPERIENCE|forcedactive|authoring|linkable|IPart||",
				"SOLIDWORKS|ondemand||SLDPRT|STL|false||3DEXPERIENCE|defaultinactive|authoring|stl|Part|null|null");

		// Worked cases: IPart becomes Part, ELYSIUM becomes Elysium, the CREO source PRT becomes
		// PRT,XPR, NX STEP with AP214 becomes STEP_AP214, the SLDDRW PDF rule with an empty type
		// becomes Drawing, and trailing "null" fields become empty.
		assertEquals(List.of(
				"CATIAV5|ondemand||CATPart|CGR|false||3DEXPERIENCE|defaultinactive|authoring|cgr|Part||",
				"SOLIDWORKS|onXCADSave||SLDPRT|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|linkable|Part||",
				"CATIAV5|ondemand||CATPart" + STEP_AP242,
				"3DEXPERIENCE|ondemand||CATPart" + STEP_AP242,
				"CREO|ondemand||PRT,XPR|ExactGeometry|false|StreamFormat=CREO|3DEXPERIENCE|defaultinactive|authoring|linkable|Part||",
				"NX|ondemand||PRT|STEP|false|ApplicationProtocol=AP214|3DEXPERIENCE|defaultinactive|authoring|STEP_AP214|Part||",
				"SOLIDWORKS|ondemand||SLDDRW|PDF|false||3DEXPERIENCE|defaultinactive|authoring|pdf|Drawing||",
				"CATIAV5|ondemand||CATPart|XVL|false||Elysium|defaultinactive|authoring|xvl|Part||",
				"INVENTOR|onXCADSave||IPT|ExactGeometry|false||3DEXPERIENCE|forcedactive|authoring|linkable|Part||",
				"SOLIDWORKS|ondemand||SLDPRT|STL|false||3DEXPERIENCE|defaultinactive|authoring|stl|Part||"),
				rules.subList(0, 10));
		// Ten stored rules plus eight fixed rules gives 18.
		assertEquals(18, rules.size());
		assertEquals(FIRST_FIXED_RULE, rules.get(10));
		assertEquals(LAST_FIXED_RULE, rules.get(17));
		assertEquals(List.of("start", "commit"), _context._calls);
	}

	@Test
	void withoutStoredRulesWritesNothingAndStartsNoTransaction() throws Exception {
		assertEquals(List.of(), migrate());
		assertEquals(List.of(), _context._calls);
	}

	@Test
	void rewrittenRuleHoldingNullEndsCleanWithoutHalfFixedCopy() throws Exception {
		List<String> rules = migrate("CREO|ondemand||PRT|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|linkable|Part|null|");

		assertEquals("CREO|ondemand||PRT,XPR|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|linkable|Part||", rules.get(0));
		// One rewritten rule plus eight fixed rules gives 9. A second, partly fixed copy of the
		// CREO rule would make it 10.
		assertEquals(9, rules.size());
	}

	@Test
	void refusedRuleLeavesStoreUnchangedAndAbortsTransaction() throws Exception {
		// The category field holds the text null. The test expects the file left exactly as
		// written and abort in place of commit.
		String stored = "null|ondemand||SLDPRT|STEP|false||3DEXPERIENCE|defaultinactive|authoring|STEP|Part||";

		assertEquals(List.of(stored), migrate(stored));
		assertEquals(List.of("start", "abort"), _context._calls);
	}

	@Test
	void usesAndEndsTransactionOpenedByCaller() throws Exception {
		// This start is recorded here. Seeing only one start afterwards shows the migration reuses
		// the open transaction instead of starting its own.
		_context.start(true);

		migrate("CATIAV5|ondemand||CATPart|CGR|false||3DEXPERIENCE|defaultinactive|authoring|cgr|Part||");

		assertEquals(List.of("start", "commit"), _context._calls);
	}

	@Test
	void failureAfterStartAbortsTransactionAndReachesCaller() throws Exception {
		_context._commitFails = true;

		assertThrows(IllegalStateException.class, () -> migrate("CATIAV5|ondemand||CATPart|CGR|false||3DEXPERIENCE|defaultinactive|authoring|cgr|Part||"));
		// The commit failure must reach the caller, but only after abort has ended the
		// transaction.
		assertEquals(List.of("start", "commit", "abort"), _context._calls);
	}
}
