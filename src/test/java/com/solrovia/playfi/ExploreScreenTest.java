package com.solrovia.playfi;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w400dp-h1400dp")
public class ExploreScreenTest extends ScreenTest {
    @Test
    public void explore() throws Exception {
        com.solrovia.playfi.stubs.StandInSpeaker office = com.solrovia.playfi.stubs.StandInSpeaker.start("127.0.33.9", "Office", 20);
        try {
        launch();
        app.settle(3000);
        app.tap("action_settings");
        app.settle(1500);
        app.row("list", 5);
        app.settle(2000);
        app.tap("float_action_button");
        app.settle(1000);
        app.type("edittext", "Party");
        app.find("edittext").dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        app.settle(2000);
        System.out.println("SELECT");
        app.print();
        app.row("list", 1);
        app.settle(300);
        app.row("list", 2);
        app.settle(300);
        System.out.println("SELECTED");
        app.print();
        app.tap("Done");
        app.settle(6000);
        System.out.println("DONE");
        app.print();
        app.settle(4000);
        System.out.println("DONE2");
        app.print();
        } finally { office.close(); }
    }
}
