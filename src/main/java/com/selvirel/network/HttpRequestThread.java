/*
 * Sends HTTP POST requests one at a time on a background thread and reports the results as
 * broadcasts. Other threads queue Intents with addRequest. run waits on the shared lock while the
 * queue is empty, takes one Intent, and passes it to processRequest outside the lock.
 * processRequest builds a form body for registration and login, or attaches the session cookie for
 * any other action. executeRequest then sends it, saves returned cookies in SessionStore, and
 * broadcasts the response text for registration and login. Queued requests go out only once the
 * thread is started, and an interrupt ends it.
 */
package com.selvirel.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selvirel.util.SelvirelLog;
import com.selvirel.util.ServerSetting;
import com.selvirel.util.SessionStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequestThread extends Thread {

		/**
		 * Shared between callers of addRequest and the worker thread; every access goes through
		 * lock.
		 */
		private  LinkedList<Intent> requestQueue = new LinkedList<Intent>();

        private Object lock  = new Object();

        /**
         * The most recent broadcast Intent, written only on the worker thread.
         */
        private  Intent  lastIntent = null;

       private static final String TAG = HttpRequestThread.class.getCanonicalName();

	   private Context context;

	public HttpRequestThread(Context context){
		 this.context = context;
	}


    private HttpClient createHttpClient(){
        HttpParams params = new BasicHttpParams();
        // The connect and read timeouts are both 10000 ms, so a silent server makes client.execute
        // throw after about 10 s, which processRequest reports as a network error.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        return new DefaultHttpClient(params);
    }

    /**
     * Line breaks are dropped as lines are joined, so a body of ab newline cd comes back as abcd;
     * bytes are decoded with the platform default charset.
     */
    private  String readResponseText(InputStream stream) throws IOException {
        BufferedReader reader  = new BufferedReader(new InputStreamReader(stream));
        StringBuffer buffer  = new StringBuffer();
        String line;
        while((line = reader.readLine())!= null){
            buffer.append(line);
        }
        SelvirelLog.debug(TAG,"reponse result text=" + buffer.toString());
        return buffer.toString();
    }

    private void processRequest(Intent intent){
        String reqAction = intent.getAction();
        try{
            String requestUrl = intent.getStringExtra("com.selvirel.activity.REQUEST_IP");
            SelvirelLog.debug(TAG, "sendRequest baseURL:" + requestUrl);
            HttpPost request = new HttpPost(ServerSetting.route(requestUrl));
            UrlEncodedFormEntity urlEntity = null;
            if(TextUtils.equals(reqAction,"com.selvirel.activity.RegistrationActivity.REQUEST_ACTION_REGISTRATION")){
                 String account  = intent.getStringExtra("com.selvirel.activity.ARGUMENT_ACCOUNT");
                 String password = intent.getStringExtra("com.selvirel.activity.ARGUMENT_PASSWORD");
                 String emall = intent.getStringExtra("com.selvirel.activity.ARGUMENT_EMALL");
                 String registrationType  = intent.getStringExtra("com.selvirel.activity.ARGUMENT_REGISTRATION_TYPE");
                 // The registration type is sent as both the field name and its value, so a type
                 // of t adds the field t=t ahead of username, password and email.
                 NameValuePair type  = new BasicNameValuePair(registrationType,registrationType);
                 NameValuePair accountPair = new BasicNameValuePair("username",account);
                 NameValuePair passwordPair = new BasicNameValuePair("password",password);
                 NameValuePair emailPair = new BasicNameValuePair("email",emall);
                 List<NameValuePair> params = new ArrayList<NameValuePair>();
                 params.add(type);
                 params.add(accountPair);
                 params.add(passwordPair);
                 params.add(emailPair);

                 urlEntity  = new UrlEncodedFormEntity(params);
            }else if(TextUtils.equals(reqAction,"com.selvirel.activity.LoginActivity.REQUEST_ACTION_LOGIN")) {
                String account  = intent.getStringExtra("com.selvirel.activity.ARGUMENT_ACCOUNT");
                String password = intent.getStringExtra("com.selvirel.activity.ARGUMENT_PASSWORD");
                String loginType  = intent.getStringExtra("com.selvirel.activity.ARGUMENT_LOGIN_TYPE");
                NameValuePair accountPair = new BasicNameValuePair("username", account);
                NameValuePair passwordPair = new BasicNameValuePair("password", password);
                NameValuePair typePair = new BasicNameValuePair(loginType, loginType);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(accountPair);
                params.add(passwordPair);
                params.add(typePair);
                urlEntity  = new UrlEncodedFormEntity(params);
            }else{
                // Any action other than registration or login sends no body and relies on the
                // cookies that earlier responses stored in SessionStore.
                String str = SessionStore.getInstance().toCookieString();
                request.addHeader("cookie", str);
                SelvirelLog.debug(TAG, "request addHeader cookie");
            }
            executeRequest(request,reqAction,requestUrl,urlEntity);
        } catch (Exception e) {
            // The error broadcast carries no extras, and its action has no package prefix, so
            // receivers must register for exactly this string.
            lastIntent = new Intent("RESPONSE_ACTION_NETWORK_ERR");
            context.sendBroadcast(lastIntent);
            SelvirelLog.debug(TAG, "sendRequest new UrlEncodedFormEntity err=" + e);
        }
    }



    private void executeRequest(HttpPost request, String action, String baseUrl, HttpEntity entity) throws IOException {
        if(entity != null)
            request.setEntity(entity);
        HttpClient client = createHttpClient();
        HttpResponse  response = client.execute(request);
        // Cookies are stored before the entity is checked, so even a response without a body
        // refreshes the session used by later requests.
        Header[] headers =  response.getHeaders("Set-Cookie");
        SessionStore.getInstance().storeCookies(headers);
        HttpEntity respEntity =  response.getEntity();
        if(respEntity == null){
            SelvirelLog.debug(TAG, "HttpEntity entity = null");
            return;
        }
        if(TextUtils.equals(action,"com.selvirel.activity.RegistrationActivity.REQUEST_ACTION_REGISTRATION")){
            // If reading fails, the IOException skips both the broadcast and consumeContent and
            // reaches the catch in processRequest, which sends the network-error broadcast
            // instead.
            String resultStr = readResponseText(respEntity.getContent());
            lastIntent = new Intent("com.selvirel.activity.RegistrationActivity.RESPONSE_ACTION_REGISTRATION");
            lastIntent.putExtra("com.selvirel.activity.ARGUMENT_RESULT", resultStr);
            context.sendBroadcast(lastIntent);
        }else if(TextUtils.equals(action,"com.selvirel.activity.LoginActivity.REQUEST_ACTION_LOGIN")){
           String loginStr = readResponseText(respEntity.getContent());
            // The login result goes out under the action ending in LOGIN, not a RESPONSE_ACTION
            // name, with the body in the ARGUMENT_RESULT extra.
            lastIntent = new Intent("com.selvirel.activity.LoginActivity.LOGIN");
            lastIntent.putExtra("com.selvirel.activity.ARGUMENT_RESULT", loginStr);
            context.sendBroadcast(lastIntent);
        }
        respEntity.consumeContent();
    }


    public void addRequest(Intent intent){
             // A null intent is ignored; notify wakes the worker if it is waiting on an empty
             // queue.
             if(intent!= null){
                 synchronized (lock){
                     requestQueue.add(intent);
                     SelvirelLog.debug(getClass().getCanonicalName(),"addRequest containerList.size=" + requestQueue.size() + "  ,intent.action="+intent.getAction());
                     lock.notify();
                 }
             }
    }

    @Override
    public void run() {
        Intent intent = null;
        while (true){
            try {
                synchronized (lock){
                    // wait sits under the loop's size check, so a spurious wakeup just checks the
                    // queue again; after waking, intent is still null, so the next pass polls it.
                    if(requestQueue.size() < 1){
                        SelvirelLog.debug(getClass().getCanonicalName(), "run size containerList.size=" + requestQueue.size());
                        lock.wait();
                    }else {
                        SelvirelLog.debug(getClass().getCanonicalName(),"run intent containerList.size=" + requestQueue.size());
                        intent =  requestQueue.poll();
                    }
                }
                // The request runs outside the lock so that addRequest can still enqueue during a
                // slow HTTP call; intent is reset so the same request is not processed twice.
                if(intent!= null){
                    processRequest(intent);
                    intent = null;
                }
                // A 100 ms pause follows every pass; an interrupt during it or during wait ends
                // the thread and leaves any queued intents unsent.
                sleep(100);
               } catch (InterruptedException e) {
                SelvirelLog.error("HttpRequestHandlerThread run", "InterruptedException exception =" + e.toString());
                break;
            }
        }
    }
}
