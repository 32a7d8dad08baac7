/*
 * Declares a plugin service that inherits all its behavior from BRPluginService.
 */
package com.galdavik.backupandrestore;

import com.oplus.backup.sdk.component.BRPluginService;

public class CallLogBRPluginService extends BRPluginService {

}
