package app.ui;

import com.welvalia.generator.MainActivity;

import app.ai.MembershipLoader;
import app.net.HttpCall;
import app.net.HttpResponse;
import app.net.ResponseCallback;
import app.tasks2.TaskRunnable;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Class implementing ResponseCallback interface
 */
public final class ResponseHandler implements ResponseCallback {
    public final MainActivity activity;

    public ResponseHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(HttpCall call, HttpResponse response) {
        // A 401 reply is closed without posting anything to the UI thread.
        if (response.code == 401) {
            response.close();
        } else {
            if (response.isSuccessful()) {
                // Parse the response as JSON
                JSONObject data = MembershipLoader.parse(response);
                // A null parse result posts nothing, but the response is still closed below.
                if (data != null) {
                    data.toString();
                    // Parsed data is posted to the main thread with code 3.
                    activity.handler.post(new TaskRunnable(this, 3, data));
                }
            }

            response.close();
        }
    }

    @Override
    public final void onFailure(HttpCall call, IOException e) {
        e.getMessage();
    }
}
