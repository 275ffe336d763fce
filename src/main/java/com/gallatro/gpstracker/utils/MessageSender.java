/*
 * Posts a chat payload to CHAT_URL off the UI thread. send starts an AsyncTask whose background
 * step builds the form fields and executes the shared HttpPost. onPostExecute then runs on the UI
 * thread and shows a toast if the post failed.
 */
package com.gallatro.gpstracker.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MessageSender {
	HttpResponse httpResponse;
	AtomicInteger ccsMsgId = new AtomicInteger();
	HttpClient httpClient = new DefaultHttpClient();
	/**
	 * One client and one request object are reused by every send.
	 */
	HttpPost httpPost = new HttpPost(Container.CHAT_URL);
	List<NameValuePair> reqEntity = new ArrayList<NameValuePair>();
	AsyncTask<String, Void, String> sendTask;
	Context context;

	public MessageSender(Context context) {
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public void send(final String jsonData) {
		sendTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				// Clearing first drops the fields left from the previous send, since the list is
				// shared.
				reqEntity.clear();
				reqEntity.add(new BasicNameValuePair("new_chat_message", "yes"));
				// params[0] is the jsonData passed to execute; the body goes out form-encoded as
				// new_chat_message=yes and data=<json>.
				reqEntity.add(new BasicNameValuePair("data", params[0]));
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(reqEntity));
				    httpResponse = httpClient.execute(httpPost);
				    // Reading the body to the end releases the connection so the shared client can
				    // run the next request.
				    EntityUtils.consume(httpResponse.getEntity());
				    return "sent";
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Any caught exception falls through to null, which onPostExecute treats as a
				// failure.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				sendTask = null;
				if (result == null)
					Toast.makeText(context, "Message not sent!", Toast.LENGTH_SHORT).show();
			}
		};
		sendTask.execute(jsonData);
	}
}
