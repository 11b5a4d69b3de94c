/*
 * Rewrites a tenant's stored derived format rules in one database transaction, replacing known
 * outdated rules and adding a fixed set of new ones. It reads every rule through the XP handler
 * and sends each through one chain of pattern checks. A matched rule is queued for deletion and a
 * rebuilt copy is queued for storage. After the loop, eight fixed rules are appended, the
 * deletions and additions are handed to the handler, and the changes are deployed. The transaction
 * is committed only when deployment returns 0. Otherwise, or on any exception, it is aborted.
 */
import com.dassault_systemes.derivedoutput.derivedformatmanagement.DerivedFormatMgtUtils;
import com.dassault_systemes.derivedoutput.derivedformatmanagement.DerivedFormatRuleArguments;
import com.dassault_systemes.derivedoutput.derivedformatmanagement.parameterization.DerivedFormatManagementXPHandler;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.vplm.ParameterizationInfrastructure.IXPParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerivedFormatManagementMigration_mxJPO {

	private static final Logger _log = LoggerFactory.getLogger(DerivedFormatManagementMigration_mxJPO.class);

	/**
	 * Runs the whole migration against the caller's context; args is not read.
	 */
	public void mxMain(Context context, String[] args) throws Exception {

		migrateDerivedFormatRules(context);
	}

	/**
	 * Rules are pipe-delimited positional fields, e.g. index 0 category, 1 event, 3 source, 4
	 * target, 6 parameters, 7 converter, 10 output stream id, 11 type. Edits below address fields
	 * by these indexes.
	 */
	private void migrateDerivedFormatRules(Context context) throws Exception {
		try {
			_log.info("Migration of Derived Format Rules started for tenant {} " ,context.getTenant());
			StringBuilder newRules = new StringBuilder();

			newRules.append("SOLIDWORKS|onXCADSave||SLDDRW|UDL|false||3DEXPERIENCE|forcedactive|authoring|authoringvisu|Drawing||");
			newRules.append("\nSOLIDWORKS|onXCADSave||SLDPRT|ExactGeometry|false||3DEXPERIENCE|forcedactive|authoring|linkable|Part||");
			newRules.append("\n3DEXPERIENCE|ondemand||CATPart|ACIS|false||3DEXPERIENCE|defaultinactive|authoring|acis_powerby|Part||");
			newRules.append("\nSOLIDWORKS|ondemand||SLDPRT|ACIS|false||3DEXPERIENCE|defaultinactive|authoring|acis_powerby|Part||");
			newRules.append("\nCATIAV5|ondemand||CATPart|ACIS|false||3DEXPERIENCE|defaultinactive|authoring|acis_powerby|Part||");
			newRules.append("\nNX|ondemand||PRT|ACIS|false|StreamFormat=NX|3DEXPERIENCE|defaultinactive|authoring|acis_powerby|Part||");
			newRules.append("\nCREO|ondemand||PRT,XPR|ACIS|false|StreamFormat=CREO|3DEXPERIENCE|defaultinactive|authoring|acis_powerby|Part||");
			newRules.append("\n3DEXPERIENCE|ondemand||CATPart|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|catiav5|Part||");

			DerivedFormatManagementXPHandler objXPHandler = new DerivedFormatManagementXPHandler(context);

			IXPParameter[] existing = objXPHandler.getParameters();
			List<IXPParameter> newRulesFinal = new ArrayList<>();
			List<IXPParameter> removeOldRules = new ArrayList<>();

			// Returns before any transaction is started, so a tenant with no rules also gets none
			// of the fixed rules.
			if (existing.length == 0) {
				_log.info("No Derived Format Rules available for migration for tenant {}", context.getTenant());
				return;
			}

			// Reuses a transaction the caller already opened; otherwise opens one that this method
			// later commits or aborts.
			if(!context.isTransactionActive()) {
				context.start(true);
			}

			for (IXPParameter rule : existing) {

				// Assumes every stored parameter is a DerivedFormatRuleArguments. Any other type
				// throws ClassCastException, which the catch block turns into an abort.
				DerivedFormatRuleArguments currentRule = (DerivedFormatRuleArguments) rule;

				// SOLIDWORKS To ExactGeometry - OOTB Rule with PostProcessing Batch
				if (currentRule.getCategory().equalsIgnoreCase("SOLIDWORKS")
						&& currentRule.getConverter().equalsIgnoreCase("3DEXPERIENCE")
						&& currentRule.getTarget().equalsIgnoreCase("ExactGeometry")
						&& currentRule.getEvent().equalsIgnoreCase("ondemand")
						&& currentRule.getParameters().containsKey("PostProcessingBatch")) {
					_log.debug("OOTB SOLIDWORKS SLDPRT to ExactGeometry found with PostProcessingBatch");
					// The old rule is deleted and a fresh object built from a literal replaces it,
					// so none of the old rule's settings carry over.
					removeOldRules.add(currentRule);
					currentRule = new DerivedFormatRuleArguments();
					String newOotbRule = "SOLIDWORKS|onXCADSave||SLDPRT|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|linkable|Part||";
					currentRule.setArguments(newOotbRule.split("\\|"));
					newRulesFinal.add(currentRule);
				}

				// CATIAV5 to STEP
				// Arguments do not contain ApplicationProtocol
				else if (currentRule.getCategory().equalsIgnoreCase("CATIAV5")
						&& currentRule.getConverter().equalsIgnoreCase("3DEXPERIENCE")
						&& currentRule.getTarget().equalsIgnoreCase("STEP")
						&& currentRule.getEvent().equalsIgnoreCase("ondemand")
						&& !currentRule.getParameters().containsKey("ApplicationProtocol")) {
					_log.debug("OOTB CATIAV5 CATPart to STEP found without ApplicationProtocol");
					removeOldRules.add(currentRule);
					currentRule = new DerivedFormatRuleArguments();
					String newOotbRule = "CATIAV5|ondemand||CATPart|STEP|false|ApplicationProtocol=AP242E1,3DAnnotations=none,UserDefinedAttributes=false,ValidationProperties=false|3DEXPERIENCE|defaultinactive|authoring|STEP_AP242|Part||";
					currentRule.setArguments(newOotbRule.split("\\|"));
					newRulesFinal.add(currentRule);
				}

				// 3DEXPERIENCE To STEP
				else if (currentRule.getCategory().equalsIgnoreCase("3DEXPERIENCE")
						&& currentRule.getConverter().equalsIgnoreCase("3DEXPERIENCE")
						&& currentRule.getTarget().equalsIgnoreCase("STEP")
						&& currentRule.getEvent().equalsIgnoreCase("ondemand")
						&& !currentRule.getParameters().containsKey("ApplicationProtocol")) {
					_log.debug("OOTB 3DEXPERIENCE CATPart to STEP found without ApplicationProtocol");
					removeOldRules.add(currentRule);
					currentRule = new DerivedFormatRuleArguments();
					String newOotbRule = "3DEXPERIENCE|ondemand||CATPart|STEP|false|ApplicationProtocol=AP242E1,3DAnnotations=none,UserDefinedAttributes=false,ValidationProperties=false|3DEXPERIENCE|defaultinactive|authoring|STEP_AP242|Part||";
					currentRule.setArguments(newOotbRule.split("\\|"));
					newRulesFinal.add(currentRule);
				}

				// CREO To ExactGeometry - source PRT becomes PRT,XPR
				else if (currentRule.getCategory().equalsIgnoreCase("CREO")
						&& currentRule.getConverter().equalsIgnoreCase("3DEXPERIENCE")
						&& currentRule.getTarget().equalsIgnoreCase("ExactGeometry")
						&& currentRule.getSource().equalsIgnoreCase("PRT")) {
					_log.debug("OOTB CREO PRT to EXACTGEOMETRY found");
					String[] partialRule = currentRule.getArguments();
					// Only the source field changes. The other fields of the existing arguments
					// array are carried into the new rule.
					partialRule[3] = "PRT,XPR";
					removeOldRules.add(currentRule);

					currentRule = new DerivedFormatRuleArguments();
					currentRule.setArguments(partialRule);
					newRulesFinal.add(currentRule);
				}

				// Any other STEP rule - re-compute the output stream id
				else if (currentRule.getTarget().equalsIgnoreCase("STEP")) {
					_log.debug("Non OOTB STEP found - re-compute OutputStreamId");
					String category = currentRule.getCategory();
					String source = currentRule.getSource();
					String target = currentRule.getTarget();
					String inputStreamId = currentRule.getInputStreamId();
					String inputAccessType = "*";
					Map<String, String> defaultParametersMap = currentRule.getParameters();

					Map<String, String> map = DerivedFormatMgtUtils.computeStreamID(category, source, target, inputStreamId,
							inputAccessType, defaultParametersMap);
					String[] partialRule = currentRule.getArguments();

					// Index 10 holds the output stream id, e.g. "acis_powerby" or "STEP_AP242" in
					// the literals above.
					partialRule[10] = map.get("outputStreamId");
					removeOldRules.add(currentRule);

					currentRule = new DerivedFormatRuleArguments();
					currentRule.setArguments(partialRule);
					newRulesFinal.add(currentRule);

				}

				// Edge Case
				// If Type is empty
				else if (UIUtil.isNullOrEmpty(currentRule.getSourceType())) {
					_log.debug("Type empty - compute Type and set blank partExtension & conversionUserUUID");
					String partialRule = currentRule.toString();
					_log.trace(partialRule);
					removeOldRules.add(currentRule);
					currentRule = new DerivedFormatRuleArguments();
					currentRule.setArguments(partialRule.split("\\|"));
					newRulesFinal.add(currentRule);
				}

				// XVL conversion for ELYSIUM converter
				else if (currentRule.getConverter().equals("ELYSIUM") 
						&& currentRule.getTarget().equalsIgnoreCase("XVL")) {
					_log.debug("XVL conversion for ELYSIUM converter found");
					String[] partialRule = currentRule.getArguments();
					partialRule[7] = "Elysium";
					removeOldRules.add(currentRule);
					currentRule = new DerivedFormatRuleArguments();
					currentRule.setArguments(partialRule);
					newRulesFinal.add(currentRule);
				}

				// Inventor IPart to ExactGeometry
				// Changed type IPart to Part
				else if (currentRule.getCategory().equalsIgnoreCase("INVENTOR")
						&& currentRule.getConverter().equalsIgnoreCase("3DEXPERIENCE")
						&& currentRule.getTarget().equalsIgnoreCase("ExactGeometry")
						&& currentRule.getEvent().equalsIgnoreCase("onXCADSave")
						&& currentRule.getSourceType().equalsIgnoreCase("IPart")) {
					_log.debug("Inventor IPT to ExactGeometry for found, change IPart to Part");

					String[] partialRule = currentRule.getArguments();
					// Index 11 is the type field, e.g. "Part" in the fixed rules.
					partialRule[11] = "Part";
					removeOldRules.add(currentRule);
					currentRule = new DerivedFormatRuleArguments();
					currentRule.setArguments(partialRule);
					newRulesFinal.add(currentRule);
				}

				// Edge case to fix null rules
				if (("|" + currentRule + "|").contains("|null|")) {
					_log.debug("DO Rules contains null values - {}", currentRule);
					removeOldRules.add(currentRule);
					String partialRule = currentRule.toString();
					// Only whole fields that read "null" are emptied; a value that contains the
					// text "null" is kept.
					partialRule = partialRule.replaceAll("(^|\\|)null(?=\\||$)", "$1");
					currentRule = new DerivedFormatRuleArguments();
					// For example, "A|null|B" becomes "A||B". A trailing field emptied this way is
					// dropped by split, because split discards trailing empty strings.
					currentRule.setArguments(partialRule.split("\\|"));
					newRulesFinal.add(currentRule);
				}
			}

			// The eight fixed rules are added on every run that reaches here, without checking
			// whether equivalent rules already exist.
			for (String freshNewRule : newRules.toString().split("\n")) {
				DerivedFormatRuleArguments currentRule = new DerivedFormatRuleArguments();
				currentRule.setArguments(freshNewRule.split("\\|"));
				newRulesFinal.add(currentRule);
			}

			int deleteListSize = removeOldRules.size();
			int newRulesSize = newRulesFinal.size();

			// Both calls always run. Their return codes only decide whether deploy is attempted.
			int isDeleteSetup = objXPHandler.setToBeDeleted(removeOldRules.toArray(new IXPParameter[deleteListSize]));
			int isAddedSetup = objXPHandler.store(newRulesFinal.toArray(new IXPParameter[newRulesSize]));
			// Defaults to -1 so a failed delete or store setup falls into the abort branch without
			// deploying.
			int isDeploy = -1;

			if (isDeleteSetup == 0 && isAddedSetup == 0) {
				_log.debug("deploying the migrated rules ");
				isDeploy = objXPHandler.deploy();
			}

			if (isDeploy == 0) {			
				// The created count is the number of stored rules minus the number of deleted
				// rules.
				_log.info("[{}] Existing DORules Modified | [{}] New DORules Created", deleteListSize, newRulesSize- deleteListSize);
				context.commit();
			} else {
				_log.warn("Deployment of DORules failed");
				context.abort();
			}

			_log.info("Migration of Derived Format Rules ended for tenant {}", context.getTenant());

		} catch (Exception e) {
			_log.error("Error migrating DORules", e);
			e.printStackTrace();
			if (context.isTransactionActive()) {
				context.abort();
			}
			// Rethrows so the caller of mxMain sees the failure after the rollback.
			throw e;
		}
	}

}
