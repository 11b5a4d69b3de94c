// Stand-in for the host platform's start: ExecuteProgram TENANT [ARGS...] runs the migration under
// a context for the tenant, with the remaining arguments.
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {

	public static void main(String[] args) throws Exception {
		Context context = new Context(args[0]);
		new DerivedFormatManagementMigration_mxJPO().mxMain(context, Arrays.copyOfRange(args, 1, args.length));
	}
}
