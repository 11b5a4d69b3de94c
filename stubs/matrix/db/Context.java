// Stand-in for the host platform's session context: one tenant and its transaction flag.
package matrix.db;

public class Context {

	private final String _tenant;
	private boolean _transactionActive;

	public Context(String tenant) {
		_tenant = tenant;
	}

	public String getTenant() {
		return _tenant;
	}

	public boolean isTransactionActive() {
		return _transactionActive;
	}

	public void start(boolean update) {
		_transactionActive = true;
	}

	public void commit() {
		_transactionActive = false;
	}

	public void abort() {
		_transactionActive = false;
	}
}
