/*
 * Turns a failed Volley request into a JSON log entry for the shared ClsDnApi object: the error
 * text, its stack frames, and each suppressed throwable with its own frames are joined line by
 * line and tagged as "app_volley".
 */
package volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galritro.doznut.ClsDnApi;

import org.json.JSONException;
import org.json.JSONObject;

public class DoVolleyErrorListener implements Response.ErrorListener {
    ClsDnApi dnApi;

    public DoVolleyErrorListener(ClsDnApi dnApi) {
        this.dnApi = dnApi;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        JSONObject logJsonObj = new JSONObject();

        try {
            logJsonObj.put("type","app_volley");

            String error = volleyError.toString()+ "\n";
            for(StackTraceElement trace:volleyError.getStackTrace()){
                error = error + trace.toString() + "\n";
            }
            // Only suppressed throwables are added; the cause chain isn't walked.
            for(Throwable throwable:volleyError.getSuppressed()){
                error = error + throwable.toString() + "\n";
                for(StackTraceElement trace: throwable.getStackTrace()){
                    error = error + trace.toString() + "\n";
                }
            }

            logJsonObj.put("error_log",error);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a JSONException, so the object may lack "error_log".
        dnApi.setError(logJsonObj);
    }
}
