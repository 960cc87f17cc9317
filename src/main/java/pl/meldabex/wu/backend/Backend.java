/*
 * Declares asynchronous login and request calls that return an int id; callbacks later receive an
 * id with a JSON result.
 */
package pl.meldabex.wu.backend;

import org.json.JSONObject;

public abstract class Backend {
	public abstract int login(JSONObject args, Callback callback);
	public abstract int invokerRequest(JSONObject args, Callback callback);
	
	public interface Callback{
		public void run(int requestId, JSONObject result);
	}
}
