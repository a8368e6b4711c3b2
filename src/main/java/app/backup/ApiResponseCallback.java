/*
 * Handles the reply to a user-status request made for a ProfileFragment. A 401 reply is closed at
 * once. A successful reply is parsed by UserApiService, and any JSON it yields is posted to the
 * main looper as a TaskRunnable carrying this callback, code 15 and the JSON.
 */
package app.backup;

import android.os.Handler;
import android.os.Looper;

import app.tasks2.TaskRunnable;
import com.welvalia.generator.api.UserApiService;

import java.io.IOException;

import org.json.JSONObject;

public final class ApiResponseCallback implements okhttp3.Callback {
    public final ProfileFragment owner;

    public ApiResponseCallback(ProfileFragment profileFragment) {
        this.owner = profileFragment;
    }

    @Override
    public final void onResponse(okhttp3.Call httpCall, okhttp3.Response httpResponse) {
        if (httpResponse.code() == 401) {
            // Closing here releases the response, since the early return skips the close at the
            // end of the method.
            httpResponse.close();
            return;
        }
        if (httpResponse.isSuccessful()) {
            JSONObject json = UserApiService.parseUserStatusResponse(httpResponse);
            if (json != null) {
                new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, 15, json));
            }
        }
        httpResponse.close();
    }

    @Override
    public final void onFailure(okhttp3.Call httpCall, IOException iOException) {
        iOException.getMessage();
    }
}
