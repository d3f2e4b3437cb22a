/*
 * Runs the account entry screen: at start it either forwards a remembered user straight into
 * RedFire or shows an account web page in a WebView. RedFire's isConnect and isCreate flags choose
 * the login page, the registration page or a quick page keyed by a per-install UUID. The
 * WebViewClient watches for a success return URL, takes a key and secret from it and posts them on
 * a background thread. A server reply with ret 1 yields "KX" plus the uid, which is saved to the
 * "user_info" preferences before enterGame starts RedFire. Static handlers let enterSNS and
 * changeAccount re-show the page on the main thread, but only after onCreate has assigned them.
 */
package com.garlanix.redfire;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AppEventsLogger;
import com.elvelia.lgeuwf.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	/**
	 * Set to the newest instance in onCreate; the static handlers' targets and the background POST
	 * thread reach preferences and enterGame through it.
	 */
	public static  Activity loginActivity = null;
	
	/**
	 * Passed to RedFire as the "userid" extra; read from preferences at start and replaced by "KX"
	 * plus the server uid after a successful POST.
	 */
	public static  String USERID = "";
	private  static String LOGINSTATE = "";      //登录状态
	/**
	 * Set from the "gameid" value of a changeAccount message.
	 */
	private  static int    GAMEID     = 0; 
	
	
	
	WebView mWebView;
	
	private boolean isQuick = false;
	
	/**
	 * Endpoint that receives the key and secret as form fields.
	 */
	private String  PATH = "https://backend.game-portal.example/backend-2.9/app/pay/kaixin_login.php";

	
	/**
	 * Cleared together with RedFire's flags of the same names in onKeyUp; loginView chooses its
	 * page from RedFire's flags.
	 */
	public static boolean isConnect = false;   //已有账号
	public static boolean isCreate  = false;   //新创建账号
	/**
	 * Loaded from the "isQuick" preference and set when the quick page is loaded.
	 */
	boolean isquicklogin  = false;
	
	/**
	 * handler and nativehandler hold the same Handler; they stay null until the first onCreate, so
	 * enterSNS or changeAccount before that throws NullPointerException.
	 */
	private static Handler handler;
	private static Handler nativehandler;
	private static Handler postHandler;     

	private static final int HANDLER_ENTERSNS = 1; 
	private static final int HANDLER_CONNECT  = 2; 
	private static final int HANDLER_DISCONNECT  = 3; 
	
	
	 /**
	  * Rebuilt on each success URL and read later by the posted runnable.
	  */
	 private Map<String, String> loginParams     = null;
        
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        loginActivity = this;
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
          
        // Created in onCreate on the main thread, so messages from any thread run loginView or
        // exit on the UI thread.
        nativehandler = handler = new Handler()
        {

            public void handleMessage(Message msg)
            {

                switch (msg.what)
                {
                case HANDLER_ENTERSNS:
                	 loginView();
                	 break;
                case HANDLER_CONNECT:
                	 GAMEID = msg.getData().getInt("gameid");
                	 loginView(); 
                	  
                    break;
                    
                case HANDLER_DISCONNECT:
                	 // Ends the whole process, not only this activity.
                	 System.exit( 0 );
                	 break;
                    default:
                        break;
                }
                
            }

        };           
        
        
        // A non-empty stored userid with state "login" (the default when no state is saved) skips
        // the page; e.g. userid "KX42" with no state enters the game, while an empty userid shows
        // loginView.
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        isquicklogin  = userInfo.getBoolean("isQuick", false);
        USERID = userInfo.getString("userid", "");
        String state = userInfo.getString("state", "login");
        if(!"".equals(USERID) && "login".equals(state))
        {
        	 enterGame(); 
        	 Login.this.finish();
        }else
        {
        	 loginView(); 
        }
        
        
	}
	
 public void loginView()
 {        
    SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
    // Each time the page is shown the stored state goes back to "login".
    userInfo.edit().putString("state", "login").commit();
    // Looked up through loginActivity, so it targets the most recently created instance.
    mWebView  = loginActivity.findViewById(R.id.webview1); 
    mWebView.setScrollContainer( false ); 
        
    WebSettings webSetting = mWebView.getSettings(); 
    webSetting.setJavaScriptEnabled(true); 
    webSetting.setUseWideViewPort(true);
    webSetting.setLoadWithOverviewMode(true); 
   
       
    // isConnect wins over isCreate; with neither set, the quick page gets the device UUID and
    // "isQuick" is stored as true.
    if(RedFire.isConnect)
    {
    	mWebView.loadUrl("https://www.game-account.example/account/login.php?clientId=10010&deviceType=android");  
    }
    else if(RedFire.isCreate)
    {
    	mWebView.loadUrl("https://www.game-account.example/account/reg.php?clientId=10010&deviceType=android");  
    }
    else{
    	
    	isquicklogin = true;
    	mWebView.loadUrl("https://www.game-account.example/account/quick2.php?clientId=10010&deviceType=android&uuid="+getMyUUID());
    	
        SharedPreferences sp = loginActivity.getSharedPreferences("user_info", MODE_PRIVATE);
        sp.edit().putBoolean("isQuick", true).commit(); 
    } 
          
    // Returning true for every URL means the WebView never navigates on its own; only URLs matched
    // below are loaded explicitly and any other URL is dropped.
    mWebView.setWebViewClient(new WebViewClient()
    {              
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
       	 if(url != null)
       	 {
               if(url.indexOf("reg.php")!=-1)
               {
              	 
            	   view.loadUrl(url);
               	   

               }else if(url.indexOf("login.php")!=-1)
               {
              	 
            	   view.loadUrl(url);
            	   

               }else if(url.indexOf("quick.php")!=-1)
               {
              	 
            	   view.loadUrl(url);
            	   

               }
               else if(url.indexOf("rtn.php")!=-1)
               {
                   // Only a return URL carrying one of these success markers triggers the server
                   // call.
                   if(url.indexOf("login_return_success")!=-1 || url.indexOf("reg_return_success")!=-1)
                   {          
                	   loginParams = new HashMap<String, String>();
                	   String[] keyAndSecret = getKeyAndSecret(url);
                	   loginParams.put("key", keyAndSecret[0]);
                	   loginParams.put("secret", keyAndSecret[1]);
                	   
                	   // The Handler is made on the thread running shouldOverrideUrlLoading;
                	   // sendPOSTRequestHttpClient starts its own thread, so the network call
                	   // leaves that thread.
                	   postHandler = new Handler();
                	   postHandler.post(new Runnable() {		 					
							@Override
							public void run() {
								try {
									sendPOSTRequestHttpClient(PATH, loginParams);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
							});
                   }
                	                        
              }    
       	 }
               return true;  
            }  
        
    });
   
    mWebView.setVisibility(View.VISIBLE);
    
    mWebView.requestFocus();
     
 }
 /**
  * True as soon as any network reports CONNECTED; false when the service or the network list is
  * null or none is connected.
  */
 public boolean isConnectingToInternet(){
	    ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null)
	    {
	       NetworkInfo[] info = connectivity.getAllNetworkInfo();
	       if (info != null)
	          for (int i = 0; i < info.length; i++)
	             if (info[i].getState() == NetworkInfo.State.CONNECTED)
	             {
	                return true;
	             }
	 
	    }
	    return false;
	}
 
 // the last two "&"-separated parameters of the URL carry the key and the secret
 public String[] getKeyAndSecret(String url) {
	 String[] keyAndSecret = new String[2];
	 String[] params = url.split("&");
	 // Example: "...rtn.php?r=login_return_success&key=abc&secret=xyz" gives "abc" and "xyz"; a
	 // URL with fewer than two "&" parts or a part without "=" throws
	 // ArrayIndexOutOfBoundsException, and a value containing "=" is cut at it.
	 keyAndSecret[0] = params[params.length-2].split("=")[1];
	 keyAndSecret[1] = params[params.length-1].split("=")[1];
	 return keyAndSecret;
 }
 
 /**
  * Lets code outside this activity re-show the account page on the main thread.
  */
 public static void enterSNS() {        
	 Message msg = new Message();
		msg.what = HANDLER_ENTERSNS;
		nativehandler.sendMessage( msg );

		
}
 /**
  * The game id travels in the message bundle and is stored by handleMessage before the page
  * reloads.
  */
 public static void  changeAccount(int gameid) {        
     Message msg = new Message();
     msg.what = HANDLER_CONNECT;
	

     Bundle bundle = new Bundle ();
     bundle.putInt("gameid", gameid);
     msg.setData(bundle);
     
	 handler.sendMessage( msg );  
} 

    
 /**
  * Generated once and stored under "id" in the "uuid" preferences, so the quick page gets the same
  * value on every launch until app data is cleared.
  */
 private String getMyUUID(){
	 SharedPreferences userInfo = getSharedPreferences("uuid", MODE_PRIVATE);

	 String uniqueId = userInfo.getString("id", ""); 

	 if("".equals(uniqueId)){
		  UUID uuid = UUID.randomUUID();
		  uniqueId = uuid.toString();		 
		  userInfo.edit().putString("id", uniqueId).commit(); 
	 }
	 Log.d("debug","----->UUID"+uniqueId);
	 return uniqueId;  		
         
     }   

	@Override
    public void onBackPressed() {
        // The positive button finishes this activity; the neutral button only dismisses the
        // dialog.
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("确定要退出游戏吗?")
                .setPositiveButton("挥泪告别", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();

                    }
                })
                .setNeutralButton("再玩一会儿吧", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dialog.show();
    }
	
    /**
     * Marks the state as "login", starts RedFire with the user id and finishes loginActivity; the
     * POST thread also calls this after a successful reply.
     */
    private void enterGame() 
    {
    	SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
    	sp.edit().putString("state", "login").commit();
    	Intent intent = new Intent();
		
		intent.setClass(this,RedFire.class);
		Bundle bundle = new Bundle();
		bundle.putString("userid", USERID);
		intent.putExtras(bundle);
		startActivity(intent);
		loginActivity.finish();

	}
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            	// With the page showing, Back hides it, clears both flag pairs and finishes;
            	// otherwise it asks before exiting.
            	if( mWebView.getVisibility() == View.VISIBLE){
            		mWebView.setVisibility(View.GONE);
            		if(isConnect || isCreate){
            			isConnect = false;
            			isCreate = false;
            			RedFire.isConnect = false;
            			RedFire.isCreate = false;
            		}
            		finish();
            	}else
            	{
            	   ShowQuitDialog();
            	}
            	break;
        }
        
        return super.onKeyUp(keyCode, event);

    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);

    }
    
    /**
     * Confirming ends the process; cancelling only dismisses the dialog.
     */
    public void ShowQuitDialog()//退出提示框
    {
        new AlertDialog.Builder(Login.this)
                .setTitle(R.string.quit_text)
                .setIcon(android.R.drawable.ic_dialog_info)
                
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                          mWebView.setVisibility(View.GONE);  
                          System.exit(0);
                          
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                         
                    }
                })
                .show();
    }
      
    @Override
	protected void onStart() {
		super.onStart();
		

	}
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	@Override
	protected void onResume() {    

		 // Facebook app activation uses the app_id string; MobclickAgent.onResume here is paired
		 // with onPause below.
		 AppEventsLogger.activateApp(this, getResources().getString(R.string.app_id));
		super.onResume();
		 MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns false at once whatever happens; the request and any login run on the new thread, and
	 * failures are only printed.
	 */
	private static boolean sendPOSTRequestHttpClient(final String path, final Map<String, String> params) throws Exception      
    {    
		new Thread(
            	new Runnable() {					
					@Override
					public void run() {	
						 Log.e("当前线程：",Thread.currentThread().getName());
				         List<NameValuePair> pair = new ArrayList<NameValuePair>();  
				         // A null or empty map sends an empty form body.
				         if(params!=null && !params.isEmpty()){  
				             for(Map.Entry<String, String> entry : params.entrySet()){  
				                 pair.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));  
				                }  
				            }  
				         try{  
				             UrlEncodedFormEntity uee = new UrlEncodedFormEntity(pair, "utf-8");  
				             HttpPost post = new HttpPost(path);  
				             post.setEntity(uee);  
				             DefaultHttpClient dhc = new DefaultHttpClient();  
				             HttpResponse response = dhc.execute(post);  
				                  
				             // Only status 200 is parsed; any other status is ignored without a
				             // message.
				             if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){  
				                 Log.i("redfire", "发送订单成功！");  
				                 String string = EntityUtils.toString(response.getEntity(),"utf-8");  
				                 JSONObject jsonObject;
				             	 
				                 try { 
				                	 // Example: {"ret":1,"data":{"uid":"123"}} stores "KX123"; a
				                	 // ret other than 1 or empty data leaves USERID unchanged.
				                	 if(new JSONObject(string).getInt("ret")==1)
				                	 {
				                		 jsonObject = new JSONObject(string).getJSONObject("data");
				                		 if(jsonObject.length()>0)
				                		 {
				                		     String id    = jsonObject.getString("uid");
				                		     USERID = "KX"+id;
				                		     SharedPreferences sp = loginActivity.getSharedPreferences("user_info", MODE_PRIVATE);    
				                		     sp.edit().putString("userid", USERID).commit(); 
				                		     // Either value of isConnect leads to enterGame.
				                		     if(isConnect)
				                		     {	   
				                		     	((Login)loginActivity).enterGame();	
				                		     }else
				                		     {
				                		     	   ((Login)loginActivity).enterGame();	
				                		     }
				                		  }
				                		 
				                	 }
							    } catch (JSONException e) {
							 			e.printStackTrace();
							 		}	
				                             
				             }  
				             // Reached only when execute and parsing raise no IOException; the
				             // catch blocks below skip it.
				             dhc.getConnectionManager().shutdown();
				         }catch(UnsupportedEncodingException e){  
				             e.printStackTrace();  
				         } catch (ClientProtocolException e) {  
				          e.printStackTrace();  
				         } catch (IOException e) {  
				          e.printStackTrace();  
				         }  	 
					}
					}).start();
         
        return false;
    }
	
}
