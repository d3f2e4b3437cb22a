// Stand-in for Baidu's Frontia SDK, which no registry serves: DemoApplication's base class,
// a plain Application (DemoApplication calls only onCreate).
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
