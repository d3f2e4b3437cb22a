/*
 * Application subclass whose onCreate adds nothing beyond the FrontiaApplication setup.
 */
package com.garlanix.redfire;

import com.baidu.frontia.FrontiaApplication;

public class DemoApplication extends FrontiaApplication {
	
  @Override
  public void onCreate() {
    super.onCreate();
    
  }	
	
}
