package com.galdavik.backupandrestore;

import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backup app's plugins: both services bind. */
@RunWith(RobolectricTestRunner.class)
public class BRPluginServicesTest {

    @Test
    public void contactAndCallLogPluginsBind() {
        for (Class<? extends Service> plugin : java.util.List.of(ContactBRPluginService.class,
                CallLogBRPluginService.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), plugin);
            assertNotNull(RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveService(intent, 0));
            Service service = Robolectric.buildService(plugin, intent).create().bind().get();
            assertNotNull(service.onBind(intent));
        }
    }
}
