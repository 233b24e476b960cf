/*
 * Runs an HTTP GET off the main thread and hands the body to a listener on the main thread. The
 * body is null on any status other than 200 and on any I/O error. Utils.fetchUrl starts it with
 * the URL as the only parameter.
 */
package com.garbetor.android_tv.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class UrlGetTask extends AsyncTask<String, Void, String> {
    private final String mToken;
    private final Utils.OnDataListener mListener;

    public UrlGetTask(String token, Utils.OnDataListener listener) {
        mToken = token;
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setInstanceFollowRedirects(true);
            // A null token sends no Authorization header, and the token string is sent as given,
            // with no scheme prefix.
            if (mToken != null) {
                connection.setRequestProperty("Authorization", mToken);
            }
            connection.connect();

            int status = connection.getResponseCode();
            // Redirect codes, 204 and errors all give null, the same result as a network failure.
            if (status != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = connection.getInputStream();
            String body = Utils.streamToString(in);
            in.close();

            return body;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (mListener != null) {
            mListener.onData(result);
        }
    }
}
