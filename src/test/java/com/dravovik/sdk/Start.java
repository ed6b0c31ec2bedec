/*
 * The start: Robolectric launches DravoVikActivity as Android does, through the manifest's
 * DravoVikApplication, and the run asks for login, pay and quit, printing every host message and
 * what each call returns. Run with: mvn -q test -Dtest=Start
 */
package com.dravovik.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        DravoVikBridge.setHostListener(new DravoVikBridge.HostListener()
        {
            @Override public void onMessage(String type, String json) { System.out.println("message " + type + " " + json); }
        });
        Robolectric.buildActivity(DravoVikActivity.class).setup();
        System.out.println("login()");
        DravoVikBridge.login();
        System.out.println("pay() returned " + DravoVik.pay("{\"amount\":100,\"product_id\":\"gold_60\"}"));
        System.out.println("quit()");
        DravoVikBridge.quit();
    }
}
