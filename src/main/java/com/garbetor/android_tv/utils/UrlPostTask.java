/*
 * Sends a POST off the main thread and hands the reply body to a listener on the main thread. The
 * body is null on any status other than 200 and on any I/O error. The parameters are, in order,
 * the URL, the content type and the body, matching Utils.postUrl.
 */
package com.garbetor.android_tv.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class UrlPostTask extends AsyncTask<String, Void, String> {
    private final String mToken;
    private final Utils.OnDataListener mListener;

    public UrlPostTask(String token, Utils.OnDataListener listener) {
        mToken = token;
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // The body is encoded first so that Content-Length counts bytes rather than
            // characters; "é" is 1 char but 2 UTF-8 bytes, for example. params[2] must be
            // non-null.
            byte[] postData = params[2].getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", params[1]);
            connection.setRequestProperty("Content-Length", String.valueOf(postDataLength));
            if (mToken != null) {
                connection.setRequestProperty("Authorization", mToken);
            }
            connection.setDoOutput(true);

            // The whole body is written and the stream closed before getResponseCode, which waits
            // for the server's reply.
            OutputStream out = connection.getOutputStream();
            out.write(postData);
            out.close();

            int status = connection.getResponseCode();
            // A 201 or 401 gives null just as a network error does, so callers cannot tell these
            // cases apart.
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

        // With a null listener the reply is dropped, but the request is still sent.
        if (mListener != null) {
            mListener.onData(result);
        }
    }
}
