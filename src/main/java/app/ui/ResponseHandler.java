/*
 * OkHttp callback for a user-status request. A 401 response is closed without further handling. A
 * successful response is parsed, and a non-null result is posted to the activity's handler as a
 * TaskRunnable with code 3. Any other response is just closed.
 */
package app.ui;

import com.welvalia.generator.MainActivity;

import com.welvalia.generator.api.UserApiService;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import app.tasks2.TaskRunnable;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Class implementing okhttp3.Callback interface
 */
public final class ResponseHandler implements Callback {
    public final MainActivity activity;

    public ResponseHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        if (response.code() == 401) {
            response.close();
        } else {
            if (response.isSuccessful()) {
                // Parse the response as JSON
                JSONObject data = UserApiService.parseUserStatusResponse(response);
                if (data != null) {
                    data.toString();
                    // Posting to activity.handler moves the follow-up work off OkHttp's callback
                    // thread.
                    activity.handler.post(new TaskRunnable(this, 3, data));
                }
            }

            // Closing here releases the response for both successful and unsuccessful non-401
            // statuses.
            response.close();
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        e.getMessage();
    }
}
