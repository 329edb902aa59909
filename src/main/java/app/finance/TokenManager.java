/*
 * Keeps one process-wide pair of access and refresh tokens and gets or renews them from an auth
 * server over HTTP. getValidToken runs refreshes one at a time under a private lock: the caller
 * passes the refresh token it last used, and if the stored refresh token differs, a refresh has
 * already happened, so the stored access token is returned without a second request. Login and
 * verification-code requests run in AsyncTask background threads, parse the JSON reply with Gson
 * and report back on the main thread through callbacks. A successful login or refresh stores both
 * tokens through setTokens.
 */
package app.finance;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Token Manager for automatic token refresh
 */
public class TokenManager {
    private static final String TAG = "TokenManager";
    /**
     * Created lazily by getInstance, which is synchronized on the class so that concurrent first
     * calls still share one instance.
     */
    private static TokenManager instance;

    /**
     * Guards the check-then-refresh sequence in getValidToken; setTokens and clear write the
     * fields without it.
     */
    private final Object lock = new Object();

    /**
     * Volatile so that threads reading outside the lock see the latest value written by setTokens
     * or clear.
     */
    private volatile String accessToken;
    private volatile String refreshToken;

    /**
     * Set and cleared only inside the lock in getValidToken; the finally there resets it even when
     * the request path throws.
     */
    private volatile boolean refreshing = false;

    private TokenManager() {
    }

    public static synchronized TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    public void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public void clear() {
        accessToken = null;
        refreshToken = null;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Returns null for a null or empty argument without touching the network. Example: two callers
     * both hold refresh token R1; the first enters the lock, refreshes, and the stored pair
     * becomes (A2, R2); the second then sees R2 differ from R1 and gets A2 back. If the stored
     * refresh token is null or empty, as after clear, a request is always made.
     */
    public String getValidToken(String apiToken) {
        if (apiToken == null || apiToken.isEmpty()) {
            return null;
        }

        synchronized (lock) {
            // A different stored refresh token means another thread already refreshed
            if (refreshToken != null && !refreshToken.isEmpty()
                    && !refreshToken.equals(apiToken)) {
                Log.d(TAG, "【Token刷新】其他线程已刷新成功，直接返回新 Token (长度: " + (accessToken != null ? accessToken.length() : 0) + ")");
                return accessToken;
            }
            
            if (refreshing) {
                Log.d(TAG, "【Token刷新】正在刷新中（防御），返回当前 token");
                return accessToken;
            }

            refreshing = true;
            try {
                // The result is the new access token, or null when the refresh failed for any
                // reason.
                return requestTokenRefresh(apiToken);
            } finally {
                refreshing = false;
            }
        }
    }

    /**
     * Posts {"refresh_token": ..., "device": "Android"}, stores the returned pair on success and
     * returns the new access token. Every failure, including exceptions, is logged and turned into
     * null.
     */
    private String requestTokenRefresh(String refreshToken) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(app.config.AppConfig.authBaseUrl + "/api/token/refresh");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);

            JsonObject json = new JsonObject();
            json.addProperty("refresh_token", refreshToken);
            json.addProperty("device", "Android");
            String body = json.toString();

            Log.d(TAG, "【Token刷新】发送刷新请求...");

            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.close();

            // Non-2xx replies are read from the error stream so that the server's JSON error body
            // still gets parsed. When there is no error body, the reader construction throws and
            // the catch returns null.
            int code = conn.getResponseCode();
            BufferedReader br = code >= 200 && code < 300
                    ? new BufferedReader(new InputStreamReader(conn.getInputStream()))
                    : new BufferedReader(new InputStreamReader(conn.getErrorStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the body is rebuilt as one line, which Gson parses
            // the same way.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            conn.disconnect();

            Log.d(TAG, "【Token刷新】响应: " + code);

            Gson gson = new Gson();
            TokenResponse response = gson.fromJson(sb.toString(), TokenResponse.class);
            // hasToken checks only the access token, so a reply without refresh_token stores null
            // there, and the next getValidToken call will always send a request.
            if (response != null && response.hasToken()) {
                setTokens(response.data.access_token, response.data.refresh_token);
                return response.data.access_token;
            }
            // Also reached when the server answers with a parsed body whose code is non-zero.
            Log.w(TAG, "【Token刷新】失败: " + "null response");
            return null;

        } catch (Exception e) {
            Log.e(TAG, "【Token刷新】异常: " + e.getMessage(), e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns at once; the request runs on a background thread. The second argument goes into
     * LoginRequest.password and the third into LoginRequest.code. On success the tokens are stored
     * and the callback is not called.
     */
    public void login(String email, String code, String usedCode, LoginCallback callback) {
        new LoginTask(email, code, usedCode, callback).execute();
    }

    public void sendCode(String email, SendCodeCallback callback) {
        new SendCodeTask(email, callback).execute();
    }

    public static class TokenResponse {
        public int code;
        public TokenData data;

        /**
         * Code 0 marks success; the access token must also be present for the reply to count.
         */
        boolean hasToken() {
            return code == 0 && data != null && data.access_token != null;
        }
    }

    public static class TokenData {
        public String access_token;
        public String refresh_token;
    }

    public static class SendCodeResponse {
        /**
         * Defaults to -1 so that a reply missing the code field counts as failure instead of
         * reading as 0.
         */
        public int code = -1;
    }

    private class LoginTask extends AsyncTask<Void, Void, TokenResponse> {
        private final String email;
        private final String password;
        private final String code;
        private final LoginCallback callback;
        /**
         * Set only when doInBackground throws; deliverResult reads it on the main thread to choose
         * the error message.
         */
        private Exception error;

        LoginTask(String email, String password, String code, LoginCallback callback) {
            this.email = email;
            this.password = password;
            this.code = code;
            this.callback = callback;
        }

        @Override
        protected TokenResponse doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(app.config.AppConfig.authBaseUrl + "/api/user/register/login");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);

                LoginRequest request = new LoginRequest();
                request.email = email;
                request.password = password;
                // A null code is sent as an empty string.
                request.code = code != null ? code : "";
                request.type = "email";
                request.device = "Android";

                Gson gson = new Gson();
                String body = gson.toJson(request);

                Log.d(TAG, "Login request sent");

                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();

                // This int shadows the String field code, whose value was already copied into the
                // request above.
                int code = conn.getResponseCode();
                BufferedReader br = code >= 200 && code < 300
                        ? new BufferedReader(new InputStreamReader(conn.getInputStream()))
                        : new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                conn.disconnect();

                Log.d(TAG, "Login response: " + code);

                return gson.fromJson(sb.toString(), TokenResponse.class);

            } catch (Exception e) {
                Log.e(TAG, "Login error: " + e.getMessage(), e);
                error = e;
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(TokenResponse response) {
            deliverResult(response);
        }

        /**
         * A null response (exception or empty body) and a reply with a non-zero code both end here
         * as errors. The network message is chosen only when an exception was recorded, and a
         * missing callback silently drops the failure.
         */
        protected void deliverResult(TokenResponse response) {
            // 登录成功：保存 token
            if (response != null && response.hasToken()) {
                setTokens(response.data.access_token, response.data.refresh_token);
                return;
            }
            if (callback == null) return;
            if (error != null) {
                callback.onError("网络错误: " + error.getMessage());
            } else {
                callback.onError("服务器无响应");
            }
        }
    }

    private class SendCodeTask extends AsyncTask<Void, Void, SendCodeResponse> {
        private final String email;
        private final SendCodeCallback callback;
        private Exception error;

        SendCodeTask(String email, SendCodeCallback callback) {
            this.email = email;
            this.callback = callback;
        }

        @Override
        protected SendCodeResponse doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                // Encoding keeps characters such as '@' and '+' intact in the query string; a null
                // email is concatenated as the literal text "null".
                String encodedEmail = email != null ? URLEncoder.encode(email, "UTF-8") : null;
                String urlString = app.config.AppConfig.authBaseUrl + "/api/email/code?email=" + encodedEmail + "&event=register-login";
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                int code = conn.getResponseCode();
                BufferedReader br = code >= 200 && code < 300
                        ? new BufferedReader(new InputStreamReader(conn.getInputStream()))
                        : new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                conn.disconnect();

                // Logs the whole response body, not just the status code.
                Log.d(TAG, "Send code response: " + sb.toString());

                Gson gson = new Gson();
                return gson.fromJson(sb.toString(), SendCodeResponse.class);

            } catch (Exception e) {
                Log.e(TAG, "Send code error: " + e.getMessage(), e);
                error = e;
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(SendCodeResponse response) {
            deliverResult(response);
        }

        /**
         * Success needs code 0; onSuccess is a no-op unless the callback overrides it.
         */
        protected void deliverResult(SendCodeResponse response) {
            // 验证码已发送
            if (response != null && response.code == 0) {
                if (callback != null) callback.onSuccess();
                return;
            }
            if (callback == null) return;
            if (error != null) {
                callback.onError("网络错误: " + error.getMessage());
            } else {
                callback.onError("服务器无响应");
            }
        }
    }

    /**
     * Only failures reach this callback; success shows up as stored tokens.
     */
    public interface LoginCallback {
        void onError(String error);
    }

    public interface SendCodeCallback {
        void onError(String error);

        default void onSuccess() {
        }
    }

    /**
     * Gson writes each field under the single-letter JSON key in its SerializedName, so renaming a
     * Java field leaves the request unchanged, but editing an annotation changes what the server
     * receives.
     */
    public static class LoginRequest {
        @SerializedName("a")
        public String code;
        @SerializedName("b")
        public String email;
        @SerializedName("c")
        public String password;
        @SerializedName("d")
        public String type;
        @SerializedName("e")
        public String device;
    }
}
