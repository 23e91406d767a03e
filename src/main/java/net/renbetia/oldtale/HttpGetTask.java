/*
 * Sends a one-shot HTTP GET off the main thread. getInputStream sends the request, the body is
 * never read, and finally closes the connection.
 */
package net.renbetia.oldtale;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpGetTask extends AsyncTask<URL, Void, String>{
	@Override
	protected String doInBackground(URL... urls){
		String result = "";
		HttpURLConnection urlConnection = null;
		try {
			// Only urls[0] is used, and any further URLs are ignored.
			urlConnection = (HttpURLConnection)urls[0].openConnection();

			urlConnection.getInputStream();
		} catch (IOException e){
			e.printStackTrace();
		}finally{
			//切断する
			if(null != urlConnection){
				urlConnection.disconnect();
			}
		}
		
		return result;
	}
	@Override
	protected void onPostExecute(String result){
		// doInBackgroundメソッドの処理が終了したら実行
	}
}
