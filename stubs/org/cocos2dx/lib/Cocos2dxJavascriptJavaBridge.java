// Stand-in for the Cocos engine's JavaScript bridge (the engine cannot be had here): it runs no
// JavaScript; each script the app hands it is recorded, oldest first.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    public static final List<String> evaluated = new ArrayList<>();

    public static synchronized int evalString(String script) {
        evaluated.add(script);
        return 0;
    }
}
